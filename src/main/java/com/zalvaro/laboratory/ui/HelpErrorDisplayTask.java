/*
 * Runnable that shows a message on one of two activities, chosen by which constructor built it.
 * Mode 0 hands the text to the risk-warning handler of a MainActivity. Any other mode puts the
 * text in a HelpActivity's status text, hides its web view and progress bar, and shows its error
 * view.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;
import android.widget.TextView;

import base.HostActivity;

public final class HelpErrorDisplayTask implements Runnable {
    public final int mode;
    public final HostActivity context;
    public final String message;

    public HelpErrorDisplayTask(HelpActivity helpActivity, String str) {
        this.mode = 1;
        this.context = helpActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String message = this.message;
        HostActivity context = this.context;
        // Each constructor fixes the mode together with the matching context type, so the cast in
        // each branch matches the object it was built with.
        switch (mode) {
            case 0:
                RiskWarningHandler.Companion.showRiskWarning(message, (MainActivity) context);
                return;
            default:
                HelpActivity helpActivity = (HelpActivity) context;
                TextView textView = helpActivity.statusText;
                textView.setText(message);
                View webView = helpActivity.webView;
                webView.setVisibility(View.GONE);
                View view = helpActivity.progressBar;
                view.setVisibility(View.GONE);
                View view2 = helpActivity.errorView;
                view2.setVisibility(View.VISIBLE);
                return;
        }
    }

    public HelpErrorDisplayTask(String str, MainActivity mainActivity) {
        this.mode = 0;
        this.message = str;
        this.context = mainActivity;
    }
}
