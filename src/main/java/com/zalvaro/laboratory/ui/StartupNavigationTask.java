/*
 * Runnable whose mode picks its action on a host activity. Modes 0 and 1 both show the integrity
 * toast on a MainActivity. Any other mode moves a StartupActivity on to MainActivity.
 */
package com.zalvaro.laboratory.ui;

import android.content.Intent;

import base.HostActivity;

public final class StartupNavigationTask implements Runnable {
    public final int mode;
    public final HostActivity context;

    public StartupNavigationTask(HostActivity hostActivity, int mode) {
        this.mode = mode;
        this.context = hostActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PerformIntegrityCheckKt.showIntegrityToast((MainActivity) context);
                break;
            case 1:
                PerformIntegrityCheckKt.showIntegrityToast((MainActivity) context);
                break;
            default:
                StartupActivity startupActivity = (StartupActivity) context;
                // The navigated flag makes the move happen once even if this task runs again;
                // clearing the handler drops all its queued callbacks and messages before the
                // activity finishes.
                if (!startupActivity.navigated) {
                    startupActivity.navigated = true;
                    startupActivity.handler.removeCallbacksAndMessages(null);
                    startupActivity.startActivity(new Intent(startupActivity, MainActivity.class));
                    startupActivity.finish();
                }
                break;
        }
    }
}
