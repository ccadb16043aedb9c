/*
 * Launches HelpActivity and checks that its WebView loaded the bundled manual asset, whose text
 * contains the page title. It then passes errors straight to HelpWebViewClient.onReceivedError and
 * clicks views by id, and each step relies on the state the one before it left. The error view
 * must be showing before the retry click can hide it again and add one reload.
 */
package com.zalvaro.laboratory.ui.screens

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.zalvaro.laboratory.ui.HelpActivity
import com.zalvaro.laboratory.ui.HelpWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Help: the manual page loads; a main-page error shows the error view; retry reloads; back closes. */
@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    @Test
    fun loadsManualShowsErrorRetriesAndGoesBack() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(2131231303)
        val url = "file:///android_asset/使用说明.html"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("使用说明.html").bufferedReader().readText().contains("使用说明"))

        // an error of another page is ignored; one of the shown page switches to the error view
        HelpWebViewClient(activity).onReceivedError(webView, -2, null, "file:///other.html")
        assertEquals(View.GONE, activity.findViewById<View>(2131230999).visibility)
        // webView.url is the manual's URL loaded at launch, so this error belongs to the page
        // being shown; its code of -2 comes back in the text checked below.
        HelpWebViewClient(activity).onReceivedError(webView, -2, null, webView.url)
        assertEquals(View.VISIBLE, activity.findViewById<View>(2131230999).visibility)
        assertEquals(View.GONE, webView.visibility)
        assertEquals("错误码: -2", activity.findViewById<TextView>(2131231281).text.toString())

        activity.findViewById<View>(2131230838).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(2131230999).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // Exactly one reload, from the retry click; the load at launch is not counted as a reload.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        activity.findViewById<View>(2131230823).performClick()
        assertTrue(activity.isFinishing)
    }
}
