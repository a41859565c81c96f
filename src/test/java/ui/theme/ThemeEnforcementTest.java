/*
 * Checks that ThemeEnforcement.wrapContext applies a default style's theme overlay, changing the
 * resolved accent colour. It also checks that wrapping again with the same overlay, or passing no
 * style, returns the given context unchanged. Finally, it checks that a theme set on the view
 * itself outranks the overlay.
 */
package ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lorvirio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeEnforcementTest {

  /**
   * References are followed (the true argument), so data holds the final colour value rather than
   * a resource reference.
   */
  private static int accent(Context context) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
    return value.data;
  }

  @Test
  public void overlayIsAppliedUnderTheViewsOwnTheme() {
    Context app = RuntimeEnvironment.getApplication();
    app.setTheme(R.style.AppTheme);
    AttributeSet none = Robolectric.buildAttributeSet().build();
    Context wrapped = ThemeEnforcement.wrapContext(app, none, 0, R.style.Widget_App_Control);
    assertEquals(app.getColor(R.color.color2), accent(wrapped));
    // Wrapping an already wrapped context with the same overlay is expected to return that same
    // instance instead of stacking a second wrapper.
    assertSame(wrapped, ThemeEnforcement.wrapContext(wrapped, none, 0, R.style.Widget_App_Control));
    assertSame(app, ThemeEnforcement.wrapContext(app, none, 0, 0));

    // The view's own android:theme is applied over the overlay, so its colorAccent wins over
    // color2.
    AttributeSet themed = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.theme, "@style/AppTheme.NoActionBar").build();
    Context own = ThemeEnforcement.wrapContext(app, themed, 0, R.style.Widget_App_Control);
    assertNotSame(app, own);
    assertEquals(app.getColor(R.color.colorAccent), accent(own));
  }
}
