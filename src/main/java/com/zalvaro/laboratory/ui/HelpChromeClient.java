/*
 * Mirrors the help page's loading progress on the help activity's progress bar. While loading is
 * under way the bar is shown and set to the reported value, and at completion it is hidden. The
 * bar is read from the activity on each callback, so it must be assigned before the web view
 * starts loading.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import kotlin.jvm.internal.Intrinsics;

public final class HelpChromeClient extends WebChromeClient {
    public final HelpActivity activity;

    public HelpChromeClient(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int i) {
        HelpActivity helpActivity = this.activity;
        // Only exactly 100 hides the bar. For example, 40 shows it at 40, a later 100 hides it,
        // and any other value shows it again.
        if (i == 100) {
            View view = helpActivity.progressBar;
            if (view != null) {
                view.setVisibility(View.GONE);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            }
        }
        View view2 = helpActivity.progressBar;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
            ProgressBar view3 = helpActivity.progressBar;
            if (view3 != null) {
                view3.setProgress(i);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
        throw null;
    }
}
