package resources;

import com.lorvirio.R;

/** Attribute ids of the theme classes, handed on from the ids that aapt generates. */
public final class Attr {
  private Attr() {}

  public static final int theme = R.attr.theme;
  public static final int materialThemeOverlay = R.attr.materialThemeOverlay;
}
