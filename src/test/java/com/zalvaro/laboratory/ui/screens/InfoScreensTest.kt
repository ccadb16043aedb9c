package com.zalvaro.laboratory.ui.screens

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zalvaro.laboratory.ui.CopyrightActivity
import com.zalvaro.laboratory.ui.PrivacyPolicyActivity
import com.zalvaro.laboratory.ui.PrivacyWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Copyright and privacy screens: back closes them; the full-policy button opens the full page. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @Test
    fun copyrightBackFinishes() {
        val activity = Robolectric.buildActivity(CopyrightActivity::class.java).setup().get()
        activity.findViewById<View>(2131230824).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyFullPolicyOpensBrowserOnlineOrBundledPageOffline() {
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        policy.findViewById<View>(2131230833).performClick()
        // Takes the intent the click started; the same intent is reused below for both launches of
        // the full-policy page.
        val next = shadowOf(policy).nextStartedActivity
        assertEquals(PrivacyWebActivity::class.java.name, next.component!!.className)
        policy.findViewById<View>(2131230825).performClick()
        assertTrue(policy.isFinishing)

        // offline: the bundled page in the WebView; back closes it
        val web = Robolectric.buildActivity(PrivacyWebActivity::class.java, next).setup().get()
        assertEquals("file:///android_asset/privacy.html", shadowOf(web.findViewById<WebView>(2131231302)).lastLoadedUrl)
        assertTrue(web.assets.open("privacy.html").bufferedReader().readText().contains("隐私政策"))
        web.findViewById<View>(2131230826).performClick()
        assertTrue(web.isFinishing)

        // online: handed to the browser, and the page closes
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        // Only the internet capability is added, on the active network, and that alone switches
        // the next launch to the browser path.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val online = Robolectric.buildActivity(PrivacyWebActivity::class.java, next).setup().get()
        val view = shadowOf(online).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://app-site.example/privacy.html", view.dataString)
        assertTrue(online.isFinishing)
    }
}
