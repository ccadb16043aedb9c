/*
 * Copies the slider's progress into MainActivity.toggleHoldMillis whenever it changes. The touch
 * start and stop callbacks do nothing.
 */
package seekbar;

import android.widget.SeekBar;

import com.zalvaro.laboratory.ui.MainActivity;

/** The bell-period slider: its progress, in milliseconds, is how long the bell holds each state. */
public final class BlinkIntervalListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public BlinkIntervalListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The field is updated on every change, whether from the user or from code. A progress of
        // 500 means 500 ms per state.
        this.activity.toggleHoldMillis = progress;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
