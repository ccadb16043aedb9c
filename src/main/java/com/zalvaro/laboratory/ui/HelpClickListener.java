/*
 * One click listener class serves two buttons of the help activity, chosen by the action code
 * given at construction. Action 0 retries the page: it hides the error layout, shows the web view
 * again and reloads it. Any other code closes the activity.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class HelpClickListener implements View.OnClickListener {
    public final int action;
    public final HelpActivity host;

    public HelpClickListener(HelpActivity helpActivity, int i) {
        this.action = i;
        this.host = helpActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        HelpActivity helpActivity = this.host;
        switch (i) {
            // The error layout is hidden before the web view is shown and reloaded. If either view
            // field is still unassigned, an UninitializedPropertyAccessException is thrown.
            case 0:
                Intrinsics.checkNotNullParameter(helpActivity, "this$0");
                View view2 = helpActivity.errorView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                    View view3 = helpActivity.webView;
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                        WebView webView = helpActivity.webView;
                        if (webView != null) {
                            webView.reload();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("layoutError");
                throw null;
            // Every code other than 0 lands here, so an unexpected value closes the activity.
            default:
                Intrinsics.checkNotNullParameter(helpActivity, "this$0");
                helpActivity.finish();
                return;
        }
    }
}
