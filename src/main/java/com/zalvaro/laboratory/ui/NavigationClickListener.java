/*
 * Shared back-button listener for several activities. The action code picks which activity type
 * the stored host is cast to before it is finished. The host passed in must match the code, or the
 * cast fails with a ClassCastException at click time.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kotlinx.coroutines.Job;

import kotlin.jvm.internal.Intrinsics;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final AppCompatActivity host;

    public NavigationClickListener(AppCompatActivity hostActivity, int i) {
        this.action = i;
        this.host = hostActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChartActivity chartActivity = (ChartActivity) this.host;
                Intrinsics.checkNotNullParameter(chartActivity, "this$0");
                chartActivity.finish();
                return;
            case 1:
                CopyrightActivity copyrightActivity = (CopyrightActivity) this.host;
                Intrinsics.checkNotNullParameter(copyrightActivity, "this$0");
                copyrightActivity.finish();
                return;
            case 2:
                PaymentActivity paymentActivity = (PaymentActivity) this.host;
                Intrinsics.checkNotNullParameter(paymentActivity, "this$0");
                // Payment screen: the destroyed flag is set and any running coroutine job is
                // cancelled before the activity finishes.
                paymentActivity.isDestroyed = true;
                Job job = paymentActivity.currentJob;
                if (job != null) {
                    job.cancel(null);
                }
                paymentActivity.finish();
                return;
            default:
                // Every code from 3 upward lands here, and PrivacyWebActivity registers itself
                // with code 3.
                PrivacyWebActivity privacyWebActivity = (PrivacyWebActivity) this.host;
                Intrinsics.checkNotNullParameter(privacyWebActivity, "this$0");
                privacyWebActivity.finish();
                return;
        }
    }
}
