package resources;

import com.lorvirio.R;

/** The styleables of the shape classes, handed on from the ids that aapt generates. */
public final class Styleable {
  private Styleable() {}

  public static final int[] ShapeAppearance = R.styleable.ShapeAppearance;
  public static final int ShapeAppearance_cornerFamily = R.styleable.ShapeAppearance_cornerFamily;
  public static final int ShapeAppearance_cornerFamilyTopLeft = R.styleable.ShapeAppearance_cornerFamilyTopLeft;
  public static final int ShapeAppearance_cornerFamilyTopRight = R.styleable.ShapeAppearance_cornerFamilyTopRight;
  public static final int ShapeAppearance_cornerFamilyBottomRight = R.styleable.ShapeAppearance_cornerFamilyBottomRight;
  public static final int ShapeAppearance_cornerFamilyBottomLeft = R.styleable.ShapeAppearance_cornerFamilyBottomLeft;
  public static final int ShapeAppearance_cornerSize = R.styleable.ShapeAppearance_cornerSize;
  public static final int ShapeAppearance_cornerSizeTopLeft = R.styleable.ShapeAppearance_cornerSizeTopLeft;
  public static final int ShapeAppearance_cornerSizeTopRight = R.styleable.ShapeAppearance_cornerSizeTopRight;
  public static final int ShapeAppearance_cornerSizeBottomRight = R.styleable.ShapeAppearance_cornerSizeBottomRight;
  public static final int ShapeAppearance_cornerSizeBottomLeft = R.styleable.ShapeAppearance_cornerSizeBottomLeft;
  public static final int[] MaterialShape = R.styleable.MaterialShape;
  public static final int MaterialShape_shapeAppearance = R.styleable.MaterialShape_shapeAppearance;
  public static final int MaterialShape_shapeAppearanceOverlay = R.styleable.MaterialShape_shapeAppearanceOverlay;
}
