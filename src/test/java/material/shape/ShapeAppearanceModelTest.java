/*
 * Checks that ShapeAppearanceModel keeps the corner families and sizes set through its builder,
 * derives new models by rewriting corner sizes, tells whether it is a round rect, and loads
 * corners from a style or an attribute set. Robolectric provides the Android resources and
 * context. Every size is resolved against one shared 100 by 40 rectangle.
 */
package material.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.lorvirio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {
  /**
   * Relative sizes resolve against these bounds, so a half corner size is expected to give 20,
   * which is half of the 40-unit height.
   */
  private final RectF bounds = new RectF(0, 0, 100, 40);

  @Test
  public void builderSetsFamiliesAndSizesAndReadsThemBack() {
    RoundedCornerTreatment own = new RoundedCornerTreatment();
    own.size = 6;
    // The all-corner size of 3 is set first, so the later calls replace it only for the top-right
    // and bottom-left corners. The top-left keeps 3 and the default rounded family.
    ShapeAppearanceModel model = ShapeAppearanceModel.builder()
        .setAllCornerSizes(3)
        .setTopRightCorner(MaterialShapeUtils.CORNER_FAMILY_CUT, ShapeAppearanceModel.HALF_CORNER_SIZE)
        .setBottomLeftCorner(own)
        .build();
    assertTrue(model.getTopRightCorner() instanceof CutCornerTreatment);
    assertEquals(20, model.getTopRightCornerSize().getCornerSize(bounds), 0);
    assertSame(own, model.getBottomLeftCorner());
    // The treatment's own size of 6 replaces the 3, so passing a treatment object also sets that
    // corner's size.
    assertEquals(6, model.getBottomLeftCornerSize().getCornerSize(bounds), 0);
    assertEquals(3, model.getTopLeftCornerSize().getCornerSize(bounds), 0);
    assertTrue(model.getTopLeftCorner() instanceof RoundedCornerTreatment);
    // The exact class is compared rather than using instanceof, because unset edges are expected
    // to be the plain base treatment.
    assertEquals(EdgeTreatment.class, model.getTopEdge().getClass());
  }

  @Test
  public void cornerSizesChangeTogetherAndDecideTheRoundRect() {
    ShapeAppearanceModel model = new ShapeAppearanceModel();
    // A new model with default values already counts as a round rect.
    assertTrue(model.isRoundRect(bounds));
    ShapeAppearanceModel sized = model.withCornerSize(8);
    assertEquals(8, sized.getBottomRightCornerSize().getCornerSize(bounds), 0);
    assertTrue(sized.isRoundRect(bounds));
    // The function is applied to each corner size, so every 8 becomes 16.
    ShapeAppearanceModel doubled = sized.transformCornerSizes(
        size -> new AbsoluteCornerSize(size.getCornerSize(bounds) * 2));
    assertEquals(16, doubled.getTopLeftCornerSize().getCornerSize(bounds), 0);
    // A single differing size or a single non-rounded family is enough to make isRoundRect false.
    // toBuilder carries over the other three corners unchanged.
    assertFalse(doubled.toBuilder().setTopLeftCornerSize(1).build().isRoundRect(bounds));
    assertFalse(doubled.toBuilder().setBottomLeftCorner(new CutCornerTreatment()).build().isRoundRect(bounds));
  }

  @Test
  public void styleAndAttributesAreReadWithTheirOverlay() {
    Context context = RuntimeEnvironment.getApplication();
    ShapeAppearanceModel fromStyle = ShapeAppearanceModel.builderFromStyle(context, R.style.ShapeAppearance_App_Control, 0).build();
    assertTrue(fromStyle.getTopLeftCorner() instanceof CutCornerTreatment);
    assertEquals(20, fromStyle.getTopLeftCornerSize().getCornerSize(bounds), 0);
    // Dimension resources are converted to pixels by the screen density, so 4dp is compared with a
    // 0.5 tolerance to allow for rounding.
    float px = 4 * context.getResources().getDisplayMetrics().density;
    assertEquals(px, fromStyle.getBottomRightCornerSize().getCornerSize(bounds), 0.5f);

    // With an empty attribute set, every value comes from the default style Widget_App_Control.
    AttributeSet attrs = Robolectric.buildAttributeSet().build();
    ShapeAppearanceModel fromAttrs = ShapeAppearanceModel.builderFromAttributes(context, attrs, 0, R.style.Widget_App_Control).build();
    assertTrue(fromAttrs.getBottomRightCorner() instanceof RoundedCornerTreatment);
    assertTrue(fromAttrs.getBottomLeftCorner() instanceof CutCornerTreatment);
    assertEquals(px, fromAttrs.getTopRightCornerSize().getCornerSize(bounds), 0.5f);
  }
}
