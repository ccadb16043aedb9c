/*
 * Holds four shared interpolator instances and stateless linear blends between two values, where
 * mapRange limits a blend to a window of the overall fraction.
 */
package app.animation;

import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class InterpolatorUtils {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();

    public static float lerp(float start, float end, float fraction) {
        return ((end - start) * fraction) + start;
    }

    public static float mapRange(float start, float end, float startFraction, float endFraction, float fraction) {
        // The fraction is clamped to the window before it is rescaled, so equal window bounds
        // never reach the division. For example, mapRange(0, 100, 0.25, 0.75, 0.5) rescales to 0.5
        // and yields 50, while any fraction at or below 0.25 yields 0.
        return fraction <= startFraction ? start : fraction >= endFraction ? end : lerp(start, end, (fraction - startFraction) / (endFraction - startFraction));
    }

    public static int lerpInt(int start, int end, float fraction) {
        // Only the offset is rounded before start is added. For example, lerpInt(0, 10, 0.25)
        // rounds 2.5 to 3.
        return Math.round(fraction * (end - start)) + start;
    }
}
