/*
 * Shows the privacy policy. When no network is reported, the bundled HTML asset is loaded into
 * this activity's WebView with JavaScript off. Otherwise the remote page is sent to an external
 * viewer through an ACTION_VIEW intent and this activity finishes at once. The back button closes
 * the screen through NavigationClickListener, and onDestroy destroys the WebView from the layout.
 */
package com.zalvaro.laboratory.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvaro.laboratory.R;

import locator.ServiceLocator;

public final class PrivacyWebActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_web);
        ((Button) findViewById(R.id.btn_web_back)).setOnClickListener(new NavigationClickListener(this, 3));
        WebView webView = (WebView) findViewById(R.id.web_privacy);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(getResources().getColor(android.R.color.white, null));
        webView.setWebViewClient(new HidingWebViewClient());
        // Without a network connection, the bundled asset page is loaded in place and the activity
        // stays open. Otherwise the remote page is opened outside the app.
        if (!ServiceLocator.isNetworkAvailable(this)) {
            webView.loadUrl("file:///android_asset/privacy.html");
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://app-site.example/privacy.html"));
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(this, "未找到浏览器，无法打开链接", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception unused2) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // The view is looked up again because it is not kept in a field. The null check covers the
        // case where no view is found.
        WebView webView = (WebView) findViewById(R.id.web_privacy);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
