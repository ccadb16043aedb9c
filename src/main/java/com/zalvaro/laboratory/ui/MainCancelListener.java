package com.zalvaro.laboratory.ui;

import android.content.DialogInterface;

import com.zalvaro.laboratory.service.AccountManager;

import com.huawei.hms.core.aidl.b_2;

/**
 * Cancelling the dialog resets account state just like MainDialogListener's default action.
 * AccountManager.instance is cleared and statusMessage set to empty.
 */
public final class MainCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        b_2.Z(mainActivity, "this$0");
        AccountManager.instance = null;
        mainActivity.statusMessage = "";
    }
}
