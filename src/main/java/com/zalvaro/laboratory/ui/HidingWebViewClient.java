/*
 * WebViewClient that sets the view to GONE only when the main-frame request fails. Failed
 * subresource loads, or calls with a null request or view, leave it visible.
 */
package com.zalvaro.laboratory.ui;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hides the WebView on the main frame error.
 */
public final class HidingWebViewClient extends WebViewClient {
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame() && view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
