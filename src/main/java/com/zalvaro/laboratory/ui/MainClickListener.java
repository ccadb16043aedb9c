/*
 * Dispatches clicks from the main screen's buttons, with one integer action code per button fixed
 * when the listener is created. The cases clear the bench, open the payment screen, show the help
 * menu, start or stop recording, choose a chart type, open circuit analysis, toggle the side
 * panel, and retry after an initialization error. All cases read and write fields of the same
 * MainActivity, such as the component and wire lists, the recording flag and timing fields, and
 * the panel flag. Their effects are therefore seen by the rest of the activity.
 */
package com.zalvaro.laboratory.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvaro.laboratory.R;
import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.ui.canvas.CircuitCanvasView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;


import locator.ServiceLocator;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Codes 0 to 7 have their own cases, and any other value takes
     * the initialization-retry branch.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            // Clear: the component, wire and lookup-cache lists are emptied first. The canvas is
            // then given empty lists and invalidated so it stops drawing the removed items. If the
            // canvas is unassigned, the lists are already cleared when the exception is thrown.
            case 0:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.components.clear();
                mainActivity.wires.clear();
                mainActivity.lookupCache.clear();
                CircuitCanvasView circuitCanvasView = mainActivity.canvasView;
                if (circuitCanvasView != null) {
                    EmptyList emptyList = EmptyList.INSTANCE;
                    circuitCanvasView.setComponents(emptyList);
                    CircuitCanvasView circuitCanvasView2 = mainActivity.canvasView;
                    if (circuitCanvasView2 != null) {
                        circuitCanvasView2.setWires(emptyList);
                        View view2 = mainActivity.canvasView;
                        if (view2 != null) {
                            view2.invalidate();
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("canvasView");
                            throw null;
                        }
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("canvasView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("canvasView");
                throw null;
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Any exception from launching the payment screen is caught, so the click then
                // does nothing. 2001 is the request code that the result comes back with.
                try {
                    mainActivity.startActivityForResult(new Intent(mainActivity, PaymentActivity.class), 2001);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 2:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                CharSequence[] charSequenceArr = {"用户操作手册", "版权声明", "隐私政策", "账号注销"};
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
                alertDialogBuilder.setTitle("帮助");
                MainDialogListener mainDialogListener = new MainDialogListener(mainActivity, 2);
                alertDialogBuilder.setItems(charSequenceArr, mainDialogListener);
                alertDialogBuilder.show();
                return;
            case 3:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Stop: recording is turned off and lastSampleTime reset to -1, and the button
                // text and background go back to the idle state. The toast says whether the
                // registry captured any points.
                if (mainActivity.recordingEnabled) {
                    mainActivity.recordingEnabled = false;
                    mainActivity.lastSampleTime = -1L;
                    TextView textView = mainActivity.btnRecord;
                    if (textView != null) {
                        textView.setText(mainActivity.getString(R.string.record_start));
                        View view3 = mainActivity.btnRecord;
                        if (view3 != null) {
                            view3.setBackgroundColor(mainActivity.getColor(R.color.record_idle_bg));
                            Toast.makeText(mainActivity, ServiceLocator.getRegistry().hasAnyPoints() ? "数据记录完成，可点击数据处理查看图线" : "没有记录到数据（无放大状态的元件）", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                    throw null;
                }
                // Start: this message stays unless the scan below finds a component drawn at
                // double scale.
                String str = "画布上没有放大元件，双击元件放大后再开始记录";
                ArrayList arrayList = mainActivity.components;
                if (!(arrayList instanceof Collection) || !arrayList.isEmpty()) {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        // recording starts only when at least one component is enlarged
                        if (((ComponentModel) it.next()).getDisplayScale() == 2.0d) {
                            // The first match starts a fresh session. The registry's recorded
                            // components are cleared, the last sample time and warned ids are
                            // reset, and the start time is taken from the wall clock, so data from
                            // an earlier session is dropped.
                            mainActivity.recordingEnabled = true;
                            ServiceLocator.getRegistry().components.clear();
                            mainActivity.lastSampleTime = -1L;
                            mainActivity.warnedIds.clear();
                            mainActivity.startTimeMillis = System.currentTimeMillis();
                            TextView textView2 = mainActivity.btnRecord;
                            if (textView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                                throw null;
                            }
                            textView2.setText(mainActivity.getString(R.string.record_stop));
                            View view4 = mainActivity.btnRecord;
                            if (view4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("btnRecord");
                                throw null;
                            }
                            // Fixed color literal for the active recording button. The break below
                            // ends the scan after one enlarged component is found.
                            view4.setBackgroundColor(-768956);
                            str = "开始记录放大元件数据";
                            break;
                        }
                    }
                }
                Toast.makeText(mainActivity, str, Toast.LENGTH_SHORT).show();
                return;
            case 4:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Labels and type codes are parallel arrays. The row tapped at index n sends
                // strArr[n], so the third row, index 2, yields V-I.
                CharSequence[] charSequenceArr2 = {"电流-时间图线", "电压-时间图线", "电压-电流图线", "功率-时间图线", "功率-电流图线", "功率-电压图线", "功率-电阻图线"};
                String[] strArr = {"I-t", "V-t", "V-I", "P-t", "P-I", "P-V", "P-R"};
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(mainActivity);
                alertDialogBuilder2.setTitle("数据处理");
                DataTypeDialogListener dataTypeDialogListener = new DataTypeDialogListener(mainActivity, strArr);
                alertDialogBuilder2.setItems(charSequenceArr2, dataTypeDialogListener);
                alertDialogBuilder2.show();
                return;
            case 5:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Analysis needs at least one component. Any component whose top category equals
                // the household-circuit string blocks it with a toast; otherwise
                // openCircuitDiagram runs.
                if (mainActivity.components.isEmpty()) {
                    Toast.makeText(mainActivity, "试验台上没有器材", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean z2 = false;
                ArrayList arrayList2 = mainActivity.components;
                if (!(arrayList2 instanceof Collection) || !arrayList2.isEmpty()) {
                    Iterator it2 = arrayList2.iterator();
                    while (it2.hasNext()) {
                        if (Intrinsics.areEqual(((ComponentModel) it2.next()).getTopCategory(), "家庭电路")) {
                            z2 = true;
                            break;
                        }
                    }
                }
                if (z2) {
                    Toast.makeText(mainActivity, "家庭电路不支持电路分析", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    mainActivity.openCircuitDiagram();
                    return;
                }
            case 6:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Cases 6 and 7 both flip panelOpen, reapply the layout for the new state and play
                // the same sound, whichever way the flag turns.
                boolean z3 = mainActivity.panelOpen ^ true;
                mainActivity.panelOpen = z3;
                if (z3) {
                    mainActivity.applyResponsiveLayout();
                    mainActivity.soundManager.playSound("qiu");
                    return;
                }
                mainActivity.applyResponsiveLayout();
                mainActivity.soundManager.playSound("qiu");
                return;
            case 7:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                boolean z4 = mainActivity.panelOpen ^ true;
                mainActivity.panelOpen = z4;
                if (z4) {
                    mainActivity.applyResponsiveLayout();
                    mainActivity.soundManager.playSound("qiu");
                    return;
                }
                mainActivity.applyResponsiveLayout();
                mainActivity.soundManager.playSound("qiu");
                return;
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Retry after an initialization error: the overlay is hidden and the activity is
                // recreated so its setup runs again.
                View view5 = mainActivity.initErrorOverlay;
                if (view5 != null) {
                    view5.setVisibility(View.GONE);
                    mainActivity.recreate();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("initErrorOverlay");
                throw null;
        }
    }
}
