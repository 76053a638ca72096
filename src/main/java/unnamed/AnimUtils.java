/*
 * Shared motion interpolators plus linear interpolation helpers for floats and ints. The
 * interpolators are single static instances handed out to callers. clampedLerp maps a sub-range of
 * a 0..1 progress value onto the full output range and holds the output at its ends outside that
 * sub-range.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.RestrictTo;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Motion interpolation utilities.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AnimUtils {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator easeInOutInterpolator =
            new FastOutSlowInInterpolator();
    public static final TimeInterpolator easeInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator easeOutInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator =
            new DecelerateInterpolator();

    /**
     * Fraction is not clamped, so values outside 0..1 extrapolate: lerp(10, 20, 1.5) gives 25.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }

    public static float clampedLerp(float startValue, float endValue, @FloatRange(from = 0, to = 1) float edgeStart,
            @FloatRange(from = 0, to = 1) float edgeEnd, @FloatRange(from = 0, to = 1) float value) {
        // Below edgeStart the output stays at startValue, and above edgeEnd it stays at endValue.
        if (value < edgeStart) {
            return startValue;
        }
        if (value > edgeEnd) {
            return endValue;
        }
        // Rescales value within the edges to 0..1: with edges 0.2 and 0.6, value 0.4 gives
        // fraction 0.5, the midpoint of the two values.
        return lerp(startValue, endValue, (value - edgeStart) / (edgeEnd - edgeStart));
    }

    /**
     * Return an interpolated value between two integers.
     */
    public static int lerpInt(int startValue, int endValue, float fraction) {
        // Rounds only the scaled difference before adding it to startValue, so lerpInt(0, 3, 0.5)
        // rounds 1.5 up and returns 2.
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
