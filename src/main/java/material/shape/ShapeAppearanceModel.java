/*
 * Describes a shape as four corner treatments, four corner sizes and four edge treatments, one per
 * corner or side. A model comes from the no-argument constructor, from Builder, or from style and
 * view attributes, where corner family and size attributes cascade from general to per-corner
 * values. Derived models are made through toBuilder, so withCornerSize and transformCornerSizes
 * return new models and leave the current one as it is. isRoundRect checks whether the shape
 * reduces to a plain rounded rectangle for given bounds.
 */
package material.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;

import com.lorvirio.R;

/**
 * Defines the {@link CornerTreatment}s and {@link EdgeTreatment}s that compose a
 * shape.
 */
public class ShapeAppearanceModel {

  /**
   * Treatment for each corner; its size lives separately in the matching CornerSize field, which
   * builder setters may overwrite from the treatment.
   */
  @NonNull
  CornerTreatment topLeftCorner;
  @NonNull
  CornerTreatment topRightCorner;
  @NonNull
  CornerTreatment bottomRightCorner;
  @NonNull
  CornerTreatment bottomLeftCorner;

  /**
   * Sizes are CornerSize objects so they can be absolute or relative; each starts as an absolute
   * size of 0.
   */
  @NonNull
  CornerSize topLeftCornerSize;
  @NonNull
  CornerSize topRightCornerSize;
  @NonNull
  CornerSize bottomRightCornerSize;
  @NonNull
  CornerSize bottomLeftCornerSize;

  /**
   * Edge treatments for the four sides; isRoundRect counts only instances of exactly EdgeTreatment
   * as plain edges.
   */
  @NonNull
  EdgeTreatment topEdge;
  @NonNull
  EdgeTreatment rightEdge;
  @NonNull
  EdgeTreatment bottomEdge;
  @NonNull
  EdgeTreatment leftEdge;

  public static final CornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);

  /**
   * Gives the same defaults as a fresh Builder: default treatments from MaterialShapeUtils, zero
   * absolute sizes and default edges.
   */
  public ShapeAppearanceModel() {
    topLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    topRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    topLeftCornerSize = new AbsoluteCornerSize(0);
    topRightCornerSize = new AbsoluteCornerSize(0);
    bottomRightCornerSize = new AbsoluteCornerSize(0);
    bottomLeftCornerSize = new AbsoluteCornerSize(0);
    topEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    rightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    bottomEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    leftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
  }

  /**
   * Copies the builder's twelve references, so setters called on the builder afterwards do not
   * reach this model, though the treatment and size objects themselves are shared.
   */
  private ShapeAppearanceModel(@NonNull Builder builder) {
    this.topLeftCorner = builder.topLeftCorner;
    this.topRightCorner = builder.topRightCorner;
    this.bottomRightCorner = builder.bottomRightCorner;
    this.bottomLeftCorner = builder.bottomLeftCorner;
    this.topLeftCornerSize = builder.topLeftCornerSize;
    this.topRightCornerSize = builder.topRightCornerSize;
    this.bottomRightCornerSize = builder.bottomRightCornerSize;
    this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
    this.topEdge = builder.topEdge;
    this.rightEdge = builder.rightEdge;
    this.bottomEdge = builder.bottomEdge;
    this.leftEdge = builder.leftEdge;
  }

  /**
   * Applied once to each corner size by transformCornerSizes and must return a non-null size.
   */
  public interface CornerSizeOperator {
    @NonNull
    CornerSize transform(@NonNull CornerSize cornerSize);
  }

  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * 从样式资源中解析出builder。
   *
   * @param context              上下文信息
   * @param shapeAppearanceResId 样式资源Id
   * @param shapeAppearanceOverlayResId         覆盖样式Id，不为0时在前一个样式的主题下解析
   * @return 返回builder对象
   */
  public static Builder builderFromStyle(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId) {
    // Uses 0 as the fallback, so a corner with no size attribute anywhere in the style gets an
    // absolute size of 0 pixels.
    return builderFromStyleWithDefault(context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
  }

  private static Builder builderFromStyleWithDefault(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, int defaultCornerSize) {
    return builderFromStyleAndSize(context, shapeAppearanceResId, shapeAppearanceOverlayResId, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * When an overlay id is given, the base style becomes the theme of a wrapper context and the
   * overlay style is the one read, so theme references in the overlay resolve against the base.
   * With an overlay id of 0 the base style is read directly through the given context.
   */
  private static Builder builderFromStyleAndSize(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, CornerSize defaultCornerSize) {
    if (shapeAppearanceOverlayResId != 0){
      context = new ContextThemeWrapper(context, shapeAppearanceResId);
      shapeAppearanceResId = shapeAppearanceOverlayResId;
    }
    TypedArray a = context.obtainStyledAttributes(shapeAppearanceResId, R.styleable.ShapeAppearance);
    try {
      // Corner families cascade: a missing per-corner family falls back to cornerFamily, which
      // itself falls back to 0. For example cornerFamily=1 with only cornerFamilyTopLeft=0 gives
      // top-left 0 and the other three corners 1.
      int cornerFamily = a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      int cornerFamilyTopLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft = a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);

      // Sizes cascade the same way: per-corner size, then cornerSize, then the caller's default.
      CornerSize cornerSize = readCornerSize(a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);

      CornerSize cornerSizeTopLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft = readCornerSize(a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);
      // Each setter installs the treatment first and then the size read here, so the size from the
      // style wins over any size carried by the treatment.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
    } finally {
      // Recycled in finally so the TypedArray is released even when a builder call throws.
      a.recycle();
    }
  }

  public static Builder builderFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // Uses 0 pixels as the fallback corner size.
    return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  public static Builder builderFromAttributesWithDefault(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultCornerSize) {
    return builderFromAttributesAndSize(context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Reads only the two style ids from the view's attributes and default style, with 0 when absent,
   * then parses the shape through builderFromStyleAndSize.
   */
  public static Builder builderFromAttributesAndSize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, CornerSize defaultCornerSize) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
    int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
    int shapeAppearanceOverlayResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    // Released before the next TypedArray is obtained, since only the ids are needed from it.
    a.recycle();
    // An overlay id of 0 reads the base style alone.
    return builderFromStyleAndSize(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  /**
   * Turns one attribute into a CornerSize: dimensions become absolute pixel sizes and fractions
   * become relative sizes; a missing attribute or any other value type yields defaultValue. For
   * example 8dp at density 2.0 gives AbsoluteCornerSize(16).
   */
  private static CornerSize readCornerSize(TypedArray a, int attr, @NonNull CornerSize defaultValue) {
    final TypedValue value = a.peekValue(attr);
    if (value == null) {
      return defaultValue;
    }
    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    }
    if (value.type == TypedValue.TYPE_FRACTION) {
      // Base and parent base are both 1, so 50% and 50%p both resolve to RelativeCornerSize(0.5).
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    }
    return defaultValue;
  }

  @NonNull
  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  @NonNull
  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  @NonNull
  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  @NonNull
  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  @NonNull
  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  @NonNull
  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  @NonNull
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  @NonNull
  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  @NonNull
  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  @NonNull
  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * 返回是否为圆角rect
   *
   * @param bounds 形状的边界
   * @return 是否为圆角rect
   */
  public boolean isRoundRect(@NonNull RectF bounds) {
    // Uses exact class equality, so an EdgeTreatment subclass on any side makes the shape not a
    // round rect.
    final boolean hasDefaultEdges = leftEdge.getClass().equals(EdgeTreatment.class)
        && rightEdge.getClass().equals(EdgeTreatment.class)
        && topEdge.getClass().equals(EdgeTreatment.class)
        && bottomEdge.getClass().equals(EdgeTreatment.class);
    // Sizes are resolved against bounds, so relative sizes can match for some bounds and differ
    // for others; each is compared with exact float equality against the top-left size.
    final float cornerSize = topLeftCornerSize.getCornerSize(bounds);
    final boolean hasEqualSizeCorners = topRightCornerSize.getCornerSize(bounds) == cornerSize
        && bottomLeftCornerSize.getCornerSize(bounds) == cornerSize
        && bottomRightCornerSize.getCornerSize(bounds) == cornerSize;
    // instanceof accepts subclasses of RoundedCornerTreatment, unlike the stricter edge check
    // above.
    final boolean hasRoundedCorners = topRightCorner instanceof RoundedCornerTreatment
        && topLeftCorner instanceof RoundedCornerTreatment
        && bottomRightCorner instanceof RoundedCornerTreatment
        && bottomLeftCorner instanceof RoundedCornerTreatment;
    return hasDefaultEdges && hasEqualSizeCorners && hasRoundedCorners;
  }

  @NonNull
  public Builder toBuilder() {
    // The new Builder starts from this model's references; changing it leaves this model
    // untouched.
    return new Builder(this);
  }

  @NonNull
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Keeps corner treatments and edges, replacing all four sizes with absolute sizes of the given
    // pixel value.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  @NonNull
  public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSize) {
    // All four corners receive the same CornerSize object.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  @NonNull
  public ShapeAppearanceModel transformCornerSizes(@NonNull CornerSizeOperator operator) {
    // The operator receives each current size in turn, top-left, top-right, bottom-left,
    // bottom-right, and its results replace them in a new model.
    return toBuilder()
        .setTopLeftCornerSize(operator.transform(getTopLeftCornerSize()))
        .setTopRightCornerSize(operator.transform(getTopRightCornerSize()))
        .setBottomLeftCornerSize(operator.transform(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(operator.transform(getBottomRightCornerSize()))
        .build();
  }

  /**
   * Mutable holder for the same twelve parts; setters return this for chaining and build makes a
   * model from the current values, so one builder can produce several models.
   */
  public static final class Builder {

    @NonNull
    private CornerTreatment topLeftCorner;
    @NonNull
    private CornerTreatment topRightCorner;
    @NonNull
    private CornerTreatment bottomRightCorner;
    @NonNull
    private CornerTreatment bottomLeftCorner;

    @NonNull
    private CornerSize topLeftCornerSize;
    @NonNull
    private CornerSize topRightCornerSize;
    @NonNull
    private CornerSize bottomRightCornerSize;
    @NonNull
    private CornerSize bottomLeftCornerSize;

    @NonNull
    private EdgeTreatment topEdge;
    @NonNull
    private EdgeTreatment rightEdge;
    @NonNull
    private EdgeTreatment bottomEdge;
    @NonNull
    private EdgeTreatment leftEdge;

    public Builder() {
      this.topLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
      this.topRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
      this.bottomRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
      this.bottomLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
      this.topLeftCornerSize = new AbsoluteCornerSize(0);
      this.topRightCornerSize = new AbsoluteCornerSize(0);
      this.bottomRightCornerSize = new AbsoluteCornerSize(0);
      this.bottomLeftCornerSize = new AbsoluteCornerSize(0);
      this.topEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      this.rightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      this.bottomEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      this.leftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    }

    /**
     * Copies references only; treatment and size objects are shared with other.
     */
    public Builder(@NonNull ShapeAppearanceModel other) {
      this.topLeftCorner = other.topLeftCorner;
      this.topRightCorner = other.topRightCorner;
      this.bottomRightCorner = other.bottomRightCorner;
      this.bottomLeftCorner = other.bottomLeftCorner;
      this.topLeftCornerSize = other.topLeftCornerSize;
      this.topRightCornerSize = other.topRightCornerSize;
      this.bottomRightCornerSize = other.bottomRightCornerSize;
      this.bottomLeftCornerSize = other.bottomLeftCornerSize;
      this.topEdge = other.topEdge;
      this.rightEdge = other.rightEdge;
      this.bottomEdge = other.bottomEdge;
      this.leftEdge = other.leftEdge;
    }

    /**
     * Returns the size field of a rounded or cut treatment, or -1 for any other treatment, which
     * callers read as carrying no size; a treatment whose size is exactly -1 is handled the same
     * way.
     */
    private static float getTreatmentSize(CornerTreatment corner) {
      if (corner instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) corner).size;
      } else if (corner instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) corner).size;
      }
      return -1.0f;
    }

    public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }

    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      // Float setters wrap the value in a new AbsoluteCornerSize, here and for the other corners.
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }

    /**
     * Builds the treatment from a family value through MaterialShapeUtils, then sets the given
     * size, which replaces any size the treatment brought along.
     */
    public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setTopRightCorner(MaterialShapeUtils.createCornerTreatment(cornerFamily))
          .setTopRightCornerSize(cornerSize);
    }

    /**
     * Besides storing the treatment, copies its own size into topRightCornerSize when
     * getTreatmentSize reports one, overwriting an earlier size; other treatment types leave the
     * size as it was.
     */
    public Builder setTopRightCorner(@NonNull CornerTreatment topRightCorner) {
      this.topRightCorner = topRightCorner;
      float cornerSize = getTreatmentSize(topRightCorner);
      if (cornerSize != -1) {
        setTopRightCornerSize(cornerSize);
      }
      return this;
    }

    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }

    public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }

    /**
     * Each call makes a new model, so later setter calls on this builder do not affect models
     * already built.
     */
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }

    @NonNull
    public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      // The same CornerSize instance is stored for all four corners.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    public Builder setAllCornerSizes(float cornerSize) {
      // Each corner gets its own AbsoluteCornerSize holding the same value.
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setBottomLeftCorner(MaterialShapeUtils.createCornerTreatment(cornerFamily))
          .setBottomLeftCornerSize(cornerSize);
    }

    /**
     * Like setTopRightCorner, overwrites bottomLeftCornerSize when the treatment reports a size.
     */
    public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCorner) {
      this.bottomLeftCorner = bottomLeftCorner;
      float cornerSize = getTreatmentSize(bottomLeftCorner);
      if (cornerSize != -1) {
        setBottomLeftCornerSize(cornerSize);
      }
      return this;

    }

    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    public Builder setBottomLeftCornerSize(@NonNull CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }

    public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setBottomRightCorner(MaterialShapeUtils.createCornerTreatment(cornerFamily))
          .setBottomRightCornerSize(cornerSize);
    }

    /**
     * Same rule as the other corners: a size reported by the treatment replaces
     * bottomRightCornerSize.
     */
    public Builder setBottomRightCorner(@NonNull CornerTreatment bottomRightCorner) {
      this.bottomRightCorner = bottomRightCorner;
      float cornerSize = getTreatmentSize(bottomRightCorner);
      if (cornerSize != -1) {
        setBottomRightCornerSize(cornerSize);
      }
      return this;
    }

    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }

    /**
     * Used by builderFromStyleAndSize; the given size is set last, so it wins over the treatment's
     * own size.
     */
    public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
      return setTopLeftCorner(MaterialShapeUtils.createCornerTreatment(cornerFamily)).setTopLeftCornerSize(cornerSize);
    }

    public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCorner) {
      this.topLeftCorner = topLeftCorner;
      float cornerSize = getTreatmentSize(topLeftCorner);
      if (cornerSize != -1) {
        setTopLeftCornerSize(cornerSize);
      }
      return this;
    }
  }
}
