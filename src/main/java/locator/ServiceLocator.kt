/*
 * Gathers getters for the app's singletons behind static calls that Java can reach. Three names
 * return the same secure store. The registry is created lazily, and the method is synchronized on
 * the locator, so concurrent first calls get one instance. Two context helpers sit alongside: a
 * connectivity check and the launcher of the privacy page.
 */
package locator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalvaro.laboratory.manager.ComponentRegistry
import com.zalvaro.laboratory.security.IntegrityMonitor
import com.zalvaro.laboratory.security.KeystoreManager
import com.zalvaro.laboratory.security.SecureStorageManager

/**
 * Static access to the app's shared singletons.
 */
object ServiceLocator {

    /** The one secure store ("secure_storage"): entitlement cache, its HMAC, the bound account. */
    @JvmStatic
    fun getSecureStorage(): SecureStorageManager = SecureStorageManager.getInstance()

    /**
     * Returns the same object as getSecureStorage; the name only tells what the caller uses it
     * for.
     */
    @JvmStatic
    fun entitlementStorage(): SecureStorageManager = getSecureStorage()

    /**
     * This is a third name for the same store.
     */
    @JvmStatic
    fun secureStorage(): SecureStorageManager = getSecureStorage()

    @JvmStatic
    fun integrityMonitor(): IntegrityMonitor = IntegrityMonitor.getInstance()

    @JvmStatic
    fun rsaKeyManager(): KeystoreManager = KeystoreManager.instance

    /** The one shared ComponentRegistry, made on first use and kept in ComponentRegistry.instance. */
    @JvmStatic
    @Synchronized
    fun getRegistry(): ComponentRegistry =
        ComponentRegistry.instance ?: ComponentRegistry().also { ComponentRegistry.instance = it }

    /** True when the active network offers internet access. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        // If the service is missing or is not a ConnectivityManager, the method returns false
        // instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network, or no capabilities for it, also counts as unavailable.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Only the internet capability is tested; validation of the network is not checked.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Opens the full privacy policy page (PrivacyWebActivity). */
    @JvmStatic
    fun startFullScreen(activity: android.app.Activity) {
        // The page is started from the given activity with a plain explicit intent and no flags.
        activity.startActivity(android.content.Intent(activity, com.zalvaro.laboratory.ui.PrivacyWebActivity::class.java))
    }
}
