/*
 * Passes a compound button's checked state to the main activity's circuit canvas, which turns
 * current labels on or off, and then forces a redraw. The listener keeps only the activity and
 * reads its canvas view on each change, so the view must be assigned before the button can fire.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.zalvaro.laboratory.ui.canvas.CircuitCanvasView;

import kotlin.jvm.internal.Intrinsics;

public final class CanvasLabelToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public CanvasLabelToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        CircuitCanvasView circuitCanvasView = mainActivity.canvasView;
        // The canvas field is read twice. If it is still unassigned either time, an
        // UninitializedPropertyAccessException is thrown and the toggle is not ignored.
        if (circuitCanvasView != null) {
            circuitCanvasView.setShowCurrentLabels(z);
            View view = mainActivity.canvasView;
            if (view != null) {
                // invalidate schedules a redraw, so the changed label flag shows on screen.
                view.invalidate();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("canvasView");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("canvasView");
        throw null;
    }
}
