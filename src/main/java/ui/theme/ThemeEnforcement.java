/*
 * Builds the context a component should work with: when its attributes or default style name a
 * material theme overlay, the context is wrapped in that overlay and the view's own theme
 * attribute is layered on top. wrapContext drives this, calling readStyleResId first and
 * readThemeResId only when a new wrapper is made; with no overlay the original context is returned
 * unchanged.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.lorvirio.R;

public class ThemeEnforcement {

  /**
   * Array order fixes the indices read below: 0 is the platform theme attribute, 1 the app's.
   */
  private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
  private static final int[] MTRL_COMPONENT_ATTRS = {R.attr.materialThemeOverlay};

  /**
   * 读取 android:theme 或 theme 属性指定的主题
   *
   * @param context 上下文
   * @param attrs 属性
   * @return 主题Id
   */
  private static int readThemeResId(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int themeResId = a.getResourceId(0, 0);
    int appCompatThemeResId = a.getResourceId(1, 0);
    a.recycle();
    // 优先使用XML中android:theme中的主题
    return themeResId != 0 ? themeResId : appCompatThemeResId;
  }

  /**
   * 读取组件的主题覆盖样式
   *
   * @param context 上下文
   * @param attrs   属性
   * @param defStyleAttr    默认样式属性
   * @param defStyleRes      默认样式资源
   * @return 主题覆盖样式Id(attrs:materialThemeOverlay)
   */
  private static int readStyleResId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, MTRL_COMPONENT_ATTRS, defStyleAttr, defStyleRes);
    int componentStyle = a.getResourceId(0, 0);
    a.recycle();
    return componentStyle;
  }

  public static Context wrapContext(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // 获取自定的样式名称
    int materialThemeOverlayId = readStyleResId(
        context, attrs, defStyleAttr, defStyleRes);
    // Skips wrapping when the context is already an AppCompat wrapper built on the same overlay
    // id, so repeated calls do not stack identical wrappers.
    final boolean wrapped = context instanceof ContextThemeWrapper
        && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;
    if (materialThemeOverlayId == 0 || wrapped) {
      return context;
    }

    // 如果和当前使用的主题不相同，那么就应用上新的主题
    Context contextThemeWrapper = new ContextThemeWrapper(context, materialThemeOverlayId);

    // 主题属性从原来的context中读取
    int themeResId = readThemeResId(context, attrs);
    if (themeResId != 0) {
      // force is true, so the view's own theme values override the overlay's wherever both set an
      // attribute.
      contextThemeWrapper.getTheme().applyStyle(themeResId, true);
    }

    return contextThemeWrapper;
  }

}
