/*
 * Hosts the help page in a WebView. onCreate binds the web view, progress bar, error view, status
 * text and retry button from activity_help, configures the WebView, attaches HelpWebViewClient and
 * HelpChromeClient built with this activity, then loads an HTML file bundled in the app's assets.
 * The retry button gets HelpClickListener with code 0 and the back button gets code 1. onDestroy
 * destroys the WebView before the base class tears the activity down.
 */
package com.zalvaro.laboratory.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvaro.laboratory.R;

import base.HostActivity;

import kotlin.jvm.internal.Intrinsics;

public final class HelpActivity extends HostActivity {

    /**
     * Assigned in onCreate and read back by each later step; the checks after each read throw
     * UninitializedPropertyAccessException if a field is still unset.
     */
    public WebView webView;
    public ProgressBar progressBar;
    public View errorView;
    public TextView statusText;
    public Button retryButton;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_help);
        // checkNotNullExpressionValue throws at once if the layout lacks a view with this id,
        // instead of leaving a null field.
        View findViewById = findViewById(R.id.webView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.webView = (WebView) findViewById;
        View findViewById2 = findViewById(R.id.progress_bar);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.progressBar = (ProgressBar) findViewById2;
        View findViewById3 = findViewById(R.id.error_view);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.errorView = findViewById3;
        View findViewById4 = findViewById(R.id.tv_status);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.statusText = (TextView) findViewById4;
        View findViewById5 = findViewById(R.id.btn_retry);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.retryButton = (Button) findViewById5;
        // The back button is not null-checked, so the layout must contain btnBack or setting its
        // listener throws.
        Button button = (Button) findViewById(R.id.btnBack);
        WebView webView2 = this.webView;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // JavaScript and DOM storage are enabled for the loaded page, and pinch zoom is supported
        // while the on-screen zoom buttons stay hidden.
        webView2.getSettings().setJavaScriptEnabled(true);
        WebView webView3 = this.webView;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView3.getSettings().setDomStorageEnabled(true);
        WebView webView4 = this.webView;
        if (webView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView4.getSettings().setBuiltInZoomControls(true);
        WebView webView5 = this.webView;
        if (webView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView5.getSettings().setDisplayZoomControls(false);
        WebView webView6 = this.webView;
        if (webView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView6.getSettings().setSupportZoom(true);
        WebView webView7 = this.webView;
        if (webView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Both clients receive this activity and are installed before loadUrl, so they get
        // callbacks from the first page load.
        webView7.setWebViewClient(new HelpWebViewClient(this));
        WebView webView8 = this.webView;
        if (webView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView8.setWebChromeClient(new HelpChromeClient(this));
        WebView webView9 = this.webView;
        if (webView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // The android_asset file URL reads from the APK's bundled assets, not from device storage.
        webView9.loadUrl("file:///android_asset/使用说明.html");
        Button button2 = this.retryButton;
        if (button2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnRetry");
            throw null;
        }
        // Retry gets code 0 and back gets code 1; HelpClickListener receives the activity together
        // with the code.
        button2.setOnClickListener(new HelpClickListener(this, 0));
        button.setOnClickListener(new HelpClickListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        WebView webView2 = this.webView;
        if (webView2 != null) {
            // Destroying releases the WebView's resources, and the view must not be used
            // afterward; this runs before super.onDestroy.
            webView2.destroy();
        } else {
            // Reached only if onCreate failed before assigning webView; onDestroy then throws
            // instead of destroying anything.
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        super.onDestroy();
    }

}
