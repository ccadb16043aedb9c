/*
 * Takes EntitlementManager through three states against the server from startStandIns: nothing
 * granted, a grant the server returns for the anon user id, and a local cache whose stored JSON
 * has been edited. A fresh server runs for each test. checkEntitlementStatus both queries the
 * server and writes the entitlement_cache entry that checkEntitlement later reads back.
 */
package com.zalvaro.laboratory.service

import com.zalvaro.laboratory.security.SecureStorageManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LabServer

/** The entitlement check (EntitlementManager) against the cloud stand-in and the HMAC-checked local cache. */
@RunWith(RobolectricTestRunner::class)
class EntitlementTest {
    private lateinit var server: LabServer

    @Before fun setUp() { server = startStandIns() }
    @After fun tearDown() { server.stop() }

    @Test
    fun refusedServerLeavesRestrictedAndTamperedCacheIsRejected() = runBlocking {
        val userId = AccountHelper.getAnonId()!!
        // With nothing granted and no cache, the status is NO_LOCAL_FILE and access stays
        // restricted to 3 categories.
        val refused = EntitlementManager.checkEntitlementStatus(null, userId)
        assertEquals(EntitlementStatus.NO_LOCAL_FILE, refused.status)
        assertTrue(refused.isRestricted)
        assertEquals(3, refused.allowedCategoryCount)

        // A test's own grant: the server's RSA-encrypted time limit opens all 13 categories and is cached locally.
        server.grantTimeLimit(userId, System.currentTimeMillis() + 86_400_000L)
        val granted = EntitlementManager.checkEntitlementStatus(null, userId)
        assertEquals(EntitlementStatus.VALID, granted.status)
        assertFalse(granted.isRestricted)
        assertEquals(13, granted.allowedCategoryCount)
        assertTrue(EntitlementManager.checkEntitlement(userId).isValid)

        // Moving the cached expiry breaks its HMAC: the cache is refused and removed.
        val prefs = SecureStorageManager.getInstance().getPrefs()
        val json = prefs.getString("entitlement_cache", null)!!
        // Rewrites only the expireTime digits inside the cached JSON and keeps every other field,
        // its HMAC included, as stored. The assertion that follows guards against the regex not
        // matching, which would make the rest of the test prove nothing.
        val tampered = json.replace(Regex("\"expireTime\":\"\\d+\""), "\"expireTime\":\"4102444800000\"")
        assertTrue(tampered != json)
        // commit writes synchronously, so checkEntitlement below reads the edited value.
        prefs.edit().putString("entitlement_cache", tampered).commit()
        assertFalse(EntitlementManager.checkEntitlement(userId).isValid)
        // Rejecting the cache also deletes the entry, so the tampered JSON is not read again on
        // the next check.
        assertNull(prefs.getString("entitlement_cache", null))
    }
}
