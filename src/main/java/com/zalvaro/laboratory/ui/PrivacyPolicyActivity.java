/*
 * Shows the privacy-policy layout and wires its two buttons to PrivacyPolicyClickListener with
 * this activity: btn_privacy_back with code 0 and btn_privacy_full with code 1.
 */
package com.zalvaro.laboratory.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvaro.laboratory.R;

import base.HostActivity;

public final class PrivacyPolicyActivity extends HostActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_policy);
        // Both views are cast to Button but held as View, which is enough for setOnClickListener.
        View button = (Button) findViewById(R.id.btn_privacy_back);
        View button2 = (Button) findViewById(R.id.btn_privacy_full);
        button.setOnClickListener(new PrivacyPolicyClickListener(this, 0));
        button2.setOnClickListener(new PrivacyPolicyClickListener(this, 1));
    }
}
