/*
 * Handles dialog button and list clicks for the main activity, with the action code fixed at
 * construction choosing the behaviour. Code 2 serves the help menu built by MainClickListener and
 * maps each row to a screen or to account cancellation. Cancellation opens a confirmation dialog
 * wired to a new listener with code 3, which launches the deletion. Code 0 opens the download
 * page, code 1 closes the activity, and any other code clears the shared notice message and the
 * activity's status text.
 */
package com.zalvaro.laboratory.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zalvaro.laboratory.service.AccountManager;
import com.zalvaro.laboratory.service.HuaweiAccountInfo;
import com.zalvaro.laboratory.service.HuaweiAccountService;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity host;

    public MainDialogListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.host = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent;
        int i2 = this.action;
        MainActivity mainActivity = this.host;
        switch (i2) {
            case 0:
                CheckForUpdateDialogKt.openDownloadPage(mainActivity);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.finish();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                if (i != 0) {
                    if (i != 1) {
                        if (i == 2) {
                            intent = new Intent(mainActivity, PrivacyPolicyActivity.class);
                        } else if (i == 3) {
                            // The bound account is read from the lazily created account service.
                            // If it is not cached, loadBoundAccount is called and the field is
                            // read again. Only when it is still null does a toast say there is
                            // nothing to cancel.
                            HuaweiAccountService huaweiAccountService = (HuaweiAccountService) HuaweiAccountService.instanceLazy.getValue();
                            HuaweiAccountInfo huaweiAccountInfo = huaweiAccountService.boundAccountInfo;
                            if (huaweiAccountInfo == null) {
                                huaweiAccountService.loadBoundAccount();
                                huaweiAccountInfo = huaweiAccountService.boundAccountInfo;
                            }
                            if (huaweiAccountInfo == null) {
                                Toast.makeText(mainActivity, "当前未绑定账号，无需注销", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
                            alertDialogBuilder.setTitle("账号注销");
                            alertDialogBuilder.setMessage("注销后将解除华为账号绑定，并清除本机上的账号信息与权益缓存，已购权益可能无法恢复。确定要注销吗？");
                            // The positive button reuses this class with code 3, so confirming
                            // reaches launchConfirmAccountDeletion. The negative button has no
                            // listener and only closes the dialog.
                            MainDialogListener mainDialogListener = new MainDialogListener(mainActivity, 3);
                            alertDialogBuilder.setPositiveButton("确定注销", mainDialogListener);
                            alertDialogBuilder.setNegativeButton("取消", null);
                            alertDialogBuilder.show();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        intent = new Intent(mainActivity, CopyrightActivity.class);
                    }
                } else {
                    intent = new Intent(mainActivity, HelpActivity.class);
                }
                mainActivity.startActivity(intent);
                return;
            case 3:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ConfirmAccountDeletionKt.launchConfirmAccountDeletion(mainActivity);
                return;
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // This is the same reset as MainCancelListener: AccountManager.noticeMessage is
                // dropped and statusMessage emptied.
                AccountManager.noticeMessage = null;
                mainActivity.statusMessage = "";
                return;
        }
    }
}
