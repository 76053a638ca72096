package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;

import com.google.android.material.R;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.navigation.NavigationBarMenuView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.shape.MaterialShapeDrawable;

/**
 * Navigation bar shown at the bottom of the screen. On devices before Lollipop a shadow view is
 * added when the background is not a shape drawable.
 */
public class BottomNavigationView extends NavigationBarView {

  /** Maximum number of items allowed on bottom navigation bar. */
  static final int MAX_ITEM_COUNT = 5;

  /**
   * Delegates with bottomNavigationStyle as the default style attribute and
   * Widget_Design_BottomNavigationView as the default style.
   */
  public BottomNavigationView(@NonNull Context context) {
    this(context, null);
  }

  public BottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, R.attr.bottomNavigationStyle);
  }

  public BottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, R.style.Widget_Design_BottomNavigationView);
  }

  public BottomNavigationView(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    // Attributes are read through the view's own context as held after the superclass constructor,
    // not through the argument.
    Context themedContext = getContext();
    // Custom attributes
    TintTypedArray a =
        ThemeEnforcement.obtainTintedStyledAttributes(themedContext,
            attrs,
            R.styleable.BottomNavigationView,
            defStyleAttr,
            defStyleRes);
    // Horizontal translation defaults to true when the attribute is absent.
    setItemHorizontalTranslationEnabled(
        a.getBoolean(R.styleable.BottomNavigationView_itemHorizontalTranslationEnabled, true));
    // The typed array is recycled right after its last read.
    a.recycle();

    // This must run after the superclass constructor, because shouldAddShadow inspects the
    // background that constructor sets.
    if (shouldAddShadow()) {
      addShadowView(themedContext);
    }

  }

  private void addShadowView(@NonNull Context context) {
    View shadow = new View(context);
    shadow.setBackgroundColor(ContextCompat.getColor(context, R.color.design_bottom_navigation_shadow_color));
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            getResources()
                .getDimensionPixelSize(R.dimen.design_bottom_navigation_shadow_height));
    shadow.setLayoutParams(params);
    addView(shadow);
  }

  private boolean shouldAddShadow() {
    // Devices before Lollipop do not draw elevation, so a separate shadow view stands in for it. A
    // MaterialShapeDrawable background skips that shadow.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
        && !(getBackground() instanceof MaterialShapeDrawable);
  }

  @NonNull
  @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
  @Override
  protected NavigationBarMenuView createNavigationBarMenuView(@NonNull Context context) {
    return new BottomNavigationMenuView(context);
  }

  public boolean isItemHorizontalTranslationEnabled() {
    return ((BottomNavigationMenuView) getMenuView()).isItemHorizontalTranslationEnabled();
  }

  @Override
  public int getMaxItemCount() {
    // At most 5 items are allowed.
    return MAX_ITEM_COUNT;
  }

  public void setItemHorizontalTranslationEnabled(boolean itemHorizontalTranslationEnabled) {
    BottomNavigationMenuView menuView = (BottomNavigationMenuView) getMenuView();
    // The menu view is refreshed only when the value actually changes.
    if (menuView.isItemHorizontalTranslationEnabled() != itemHorizontalTranslationEnabled) {
      menuView.setItemHorizontalTranslationEnabled(itemHorizontalTranslationEnabled);
      getPresenter().updateMenuView(false);
    }
  }

  /**
   * Listener for handling reselection events on bottom navigation items.
   *
   * @deprecated use {@link OnItemReselectedListener} instead.
   */
  @Deprecated
  public interface OnNavigationItemReselectedListener extends OnItemReselectedListener {}

  /**
   * Listener for handling selection events on bottom navigation items.
   *
   * @deprecated use {@link OnItemSelectedListener} instead.
   */
  @Deprecated
  public interface OnNavigationItemSelectedListener extends OnItemSelectedListener {}

  /**
   * Set a listener that will be called when a bottom navigation item is selected. This is
   * functionally equivalent to setting {@link #setOnItemSelectedListener(OnItemSelectedListener)}.
   *
   * @param listener The listener to notify
   * @deprecated use {@link #setOnItemSelectedListener(OnItemSelectedListener)} instead.
   */
  @Deprecated
  public void setOnNavigationItemSelectedListener(@Nullable OnNavigationItemSelectedListener listener) {
    // The deprecated interface extends OnItemSelectedListener, so the listener is passed through
    // unchanged.
    setOnItemSelectedListener(listener);
  }

  /**
   * Set a listener that will be called when a bottom navigation item is reselected.
   *
   * @param listener listener to notify
   * @deprecated use {@link #setOnItemReselectedListener(OnItemReselectedListener)} instead.
   */
  @Deprecated
  public void setOnNavigationItemReselectedListener(
      @Nullable OnNavigationItemReselectedListener listener) {
    // The deprecated interface extends OnItemReselectedListener, so the listener is passed through
    // unchanged.
    setOnItemReselectedListener(listener);
  }
}
