package com.zalvaro.laboratory.ui;

import android.view.View;

import e.q_2;

import kotlinx.coroutines.j0_2;

import com.huawei.hms.core.aidl.b_2;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final q_2 host;

    public NavigationClickListener(q_2 hostActivity, int i) {
        this.action = i;
        this.host = hostActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChartActivity chartActivity = (ChartActivity) this.host;
                int i = ChartActivity.DEFAULT_INDEX;
                b_2.Z(chartActivity, "this$0");
                chartActivity.finish();
                return;
            case 1:
                CopyrightActivity copyrightActivity = (CopyrightActivity) this.host;
                int i2 = CopyrightActivity.defaultCode;
                b_2.Z(copyrightActivity, "this$0");
                copyrightActivity.finish();
                return;
            case 2:
                PaymentActivity paymentActivity = (PaymentActivity) this.host;
                int i3 = PaymentActivity.DEFAULT_FLAGS;
                b_2.Z(paymentActivity, "this$0");
                // isDestroyed is set before finish(), and currentJob is only touched when one
                // exists.
                paymentActivity.isDestroyed = true;
                j0_2 j0_2Var = paymentActivity.currentJob;
                if (j0_2Var != null) {
                    j0_2Var.a(null);
                }
                paymentActivity.finish();
                return;
            default:
                PrivacyWebActivity privacyWebActivity = (PrivacyWebActivity) this.host;
                int i4 = PrivacyWebActivity.DEFAULT_CODE;
                b_2.Z(privacyWebActivity, "this$0");
                privacyWebActivity.finish();
                return;
        }
    }
}
