/*
 * Runs ResourceLoader.loadAesKey twice. Online, it must fetch the free key and write
 * files/base.enc as three lines: the RSA marker, the KeystoreManager public key fingerprint, and
 * the key wrapped with that RSA key in Base64. Offline, after the server stops, it must load again
 * from that file alone.
 */
package com.zalvaro.laboratory.service

import android.util.Base64
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.security.KeystoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/** The free-tier image key: fetched from /get_image_key, kept RSA-wrapped in files/base.enc, read back offline. */
@RunWith(RobolectricTestRunner::class)
class ImageKeyTest {
    @Test
    fun freeKeyIsFetchedCachedAndReadBack() = runBlocking {
        val server = startStandIns()
        val app = appContext()
        // aesKeyReady is cleared before each load, so both passes start from the same unloaded
        // state.
        ResourceLoader.aesKeyReady = false
        try {
            assertTrue(ResourceLoader.loadAesKey(app))
        } finally {
            server.stop()
        }
        val lines = File(app.filesDir, "base.enc").readText().split("\n")
        val km = KeystoreManager.instance
        assertEquals(listOf("RSA", km.getPublicKeyFingerprint()), lines.take(2))
        // The expected key is read from the host's asset-keys.properties under "free". It is
        // compared with what the keystore unwraps from the file's third line.
        val freeKey = Properties().apply { File("stubs/host/asset-keys.properties").inputStream().use { load(it) } }.getProperty("free")
        assertEquals(freeKey, String(km.decryptRsa(Base64.decode(lines[2], Base64.NO_WRAP))))

        // With the server gone, the next load comes from the cache file.
        ResourceLoader.aesKeyReady = false
        assertTrue(ResourceLoader.loadAesKey(app))
    }
}
