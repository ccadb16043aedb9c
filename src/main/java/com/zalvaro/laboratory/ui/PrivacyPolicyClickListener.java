/*
 * Click listener for PrivacyPolicyActivity whose action is fixed by the mode given at
 * construction: mode 0 finishes the activity, and any other value passes the activity to
 * ServiceLocator.startFullScreen.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;

import locator.ServiceLocator;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final int mode;
    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyClickListener(PrivacyPolicyActivity privacyPolicyActivity, int mode) {
        this.mode = mode;
        this.activity = privacyPolicyActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                PrivacyPolicyActivity privacyPolicyActivity = this.activity;
                privacyPolicyActivity.finish();
                break;
            // Every mode other than 0, not only 1, lands in this branch.
            default:
                PrivacyPolicyActivity privacyPolicyActivity2 = this.activity;
                ServiceLocator.startFullScreen(privacyPolicyActivity2);
                break;
        }
    }
}
