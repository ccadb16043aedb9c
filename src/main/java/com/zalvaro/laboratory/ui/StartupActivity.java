/*
 * After setting the layout, the screen posts one delayed StartupNavigationTask on the main looper.
 * On destroy it drops every pending callback, so the handover cannot run after the screen is gone.
 */
package com.zalvaro.laboratory.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalvaro.laboratory.R;

import base.HostActivity;

/** The splash screen: shows the app's name briefly, then hands over to MainActivity once. */
public final class StartupActivity extends HostActivity {
    public boolean navigated;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // The task receives this activity and the value 2, and runs once 800 ms later on the main
        // thread.
        handler.postDelayed(new StartupNavigationTask(this, 2), 800L);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, not just one.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
