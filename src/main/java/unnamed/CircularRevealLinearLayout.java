/*
 * A LinearLayout that takes part in Material circular reveal effects. draw and isOpaque pass
 * through a CircularRevealHelper, which calls back into actualDraw and actualIsOpaque to render
 * the plain layout under its reveal clipping, scrim and overlay. The cache, reveal info, scrim
 * color and overlay drawable calls are forwarded straight to the same helper.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealLinearLayout extends LinearLayout implements CircularRevealWidget {

    @NonNull private final CircularRevealHelper revealHelper;

    public CircularRevealLinearLayout(Context context) {
        this(context, null);
    }

    public CircularRevealLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        revealHelper = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        revealHelper.buildCircularRevealCache();
    }

    @Override
    public void actualDraw(Canvas canvas) {
        // Calls super.draw rather than draw so the helper can render the raw content without
        // re-entering its own reveal drawing.
        super.draw(canvas);
    }

    @Override
    public void destroyCircularRevealCache() {
        revealHelper.destroyCircularRevealCache();
    }

    @Override
    public boolean actualIsOpaque() {
        // Reports the layout's own opacity so the helper can combine it with the reveal state.
        return super.isOpaque();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // revealHelper is still null while the LinearLayout constructor runs, before the field is
        // assigned, so drawing falls back to the plain path then.
        if (revealHelper != null) {
            revealHelper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        return revealHelper.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return revealHelper.getCircularRevealScrimColor();
    }

    @Override
    @Nullable
    public RevealInfo getRevealInfo() {
        return revealHelper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        // Same constructor-time null guard as in draw.
        if (revealHelper != null) {
            return revealHelper.isOpaque();
        } else {
            return super.isOpaque();
        }
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        revealHelper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        revealHelper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(@Nullable RevealInfo revealInfo) {
        revealHelper.setRevealInfo(revealInfo);
    }
}
