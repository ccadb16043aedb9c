package com.zalvaro.laboratory.ui;

import android.content.DialogInterface;

import com.zalvaro.laboratory.service.AccountManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Cancelling or dismissing the dialog resets account state just like MainDialogListener's default
 * action. AccountManager.noticeMessage is cleared and statusMessage set to empty.
 */
public final class MainCancelListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public MainCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        AccountManager.noticeMessage = null;
        mainActivity.statusMessage = "";
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        onCancel(dialogInterface);
    }
}
