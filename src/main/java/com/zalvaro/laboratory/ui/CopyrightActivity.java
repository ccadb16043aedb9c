package com.zalvaro.laboratory.ui;

import android.os.Bundle;
import android.widget.Button;

import com.zalvaro.laboratory.R;

import base.HostActivity;

public final class CopyrightActivity extends HostActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The screen consists only of this layout and one button wired to NavigationClickListener
        // with code 1.
        setContentView(R.layout.activity_copyright);

        ((Button) findViewById(R.id.btn_copyright_back)).setOnClickListener(new NavigationClickListener(this, 1));
    }
}
