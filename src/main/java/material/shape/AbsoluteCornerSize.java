package material.shape;

import android.graphics.RectF;

/** A corner size in pixels, whatever the bounds. */
public class AbsoluteCornerSize implements CornerSize {
  private final float size;

  public AbsoluteCornerSize(float size) {
    this.size = size;
  }

  @Override
  public float getCornerSize(RectF bounds) {
    return size;
  }
}
