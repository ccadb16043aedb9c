/*
 * Shared setup for the service and canvas tests. Every singleton field that could still hold an
 * earlier test's context, prefs, cached key or verification is reset. Only then do ensureKeyPairs
 * and EntitlementManager.init run, so both work from the fresh state. The caller owns the returned
 * LabServer and must stop it.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalvaro.laboratory.security.HmacKeyProvider
import com.zalvaro.laboratory.security.KeystoreManager
import com.zalvaro.laboratory.security.SecureStorageManager
import standin.AndroidKeyStoreProvider
import standin.LabServer

/**
 * The host's side of a service test: the key store stand-in is installed, the app's singletons let
 * go of an earlier test's context and unlock key, the keys exist, and the server stand-in runs (its stop() clears
 * the setting again).
 */
internal fun startStandIns(): LabServer {
    // The key store provider is installed first, so the key pair creation further down has a
    // provider to use.
    AndroidKeyStoreProvider.install()
    SecureStorageManager.getInstance().apply { prefs = null; appContext = null }
    HmacKeyProvider.prefs = null
    HmacKeyProvider.appContext = null
    HmacKeyProvider.keyCache.clear()
    EntitlementManager.appContext = null
    EntitlementManager.cachedVerification = null
    PcUnlockManager.cachedKey = null
    // Keys are created only after the caches are cleared. init comes last, so it binds the current
    // application context.
    KeystoreManager.instance.ensureKeyPairs()
    EntitlementManager.init(appContext())
    return LabServer.start()
}

internal fun appContext(): Context = ApplicationProvider.getApplicationContext()
