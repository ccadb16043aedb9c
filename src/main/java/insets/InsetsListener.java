/*
 * On each insets pass, this pads the view by the system bars' insets and returns the insets
 * unchanged, so dispatch goes on with them as they were.
 */
package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the edge-to-edge root clear of the system bars by padding it with their insets. */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // This replaces any padding the view had before. For example, a 24 px status bar gives a
        // top padding of 24.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
