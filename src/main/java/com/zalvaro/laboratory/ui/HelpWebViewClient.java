/*
 * Lets the help web view load links in place and passes load errors for the current page to the
 * help activity. An error counts only when its failing URL equals the view's current URL. A null
 * description is replaced by text built from the error code, and the display task runs on the UI
 * thread.
 */
package com.zalvaro.laboratory.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

public final class HelpWebViewClient extends WebViewClient {
    public final HelpActivity activity;

    public HelpWebViewClient(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, int i, String str, String str2) {
        if (str2 != null && Intrinsics.areEqual(str2, webView != null ? webView.getUrl() : null)) {
            if (str == null) {
                str = "错误码: " + i;
            }
            HelpActivity helpActivity = this.activity;
            helpActivity.getClass();
            helpActivity.runOnUiThread(new HelpErrorDisplayTask(helpActivity, str));
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning false lets the WebView load each navigated URL itself.
        return false;
    }
}
