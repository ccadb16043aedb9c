/*
 * Handles a choice in the data-processing dialog. The tapped row index selects a chart type code
 * from the array passed in. If the shared registry holds recorded points, that code becomes the
 * registry's label and ChartActivity is started. With no points, a toast asks the user to record
 * data first and nothing else changes.
 */
package com.zalvaro.laboratory.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zalvaro.laboratory.manager.ComponentRegistry;

import locator.ServiceLocator;

import kotlin.jvm.internal.Intrinsics;

public final class DataTypeDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] typeCodes;

    public DataTypeDialogListener(MainActivity mainActivity, String[] strArr) {
        this.activity = mainActivity;
        this.typeCodes = strArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(context, "this$0");
        String[] strArr = this.typeCodes;
        Intrinsics.checkNotNullParameter(strArr, "$typeCodes");
        // The index comes from the dialog row, so typeCodes must line up with the displayed item
        // list.
        String str = strArr[i];
        ComponentRegistry registry = ServiceLocator.getRegistry();
        if (!registry.hasAnyPoints()) {
            Toast.makeText(context, "请先记录数据", Toast.LENGTH_SHORT).show();
            return;
        }
        Intrinsics.checkNotNullParameter(str, "type");
        registry.label = str;
        context.startActivity(new Intent(context, ChartActivity.class));
    }
}
