/*
 * Binds an account, then unbinds it. A saved entitlement and a sign-in result set on
 * HuaweiIdAuthManager let PaymentService.initialize find the account, and
 * HuaweiAccountService.loadBoundAccount then binds it. unbindAccount must clear the bound account,
 * its bound_account prefs entry and the entitlement. It must also revoke the sign-in, so a fresh
 * initialize finds no account.
 */
package com.zalvaro.laboratory.service

import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.zalvaro.laboratory.security.SecureStorageManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account deregistration (HuaweiAccountService.unbindAccount) clears the stored account and entitlement. */
@RunWith(RobolectricTestRunner::class)
class AccountDeregistrationTest {
    @Test
    fun deregistrationClearsAccountAndEntitlement() = runBlocking {
        // The server is stopped at once; the test needs only the singleton reset and key setup
        // that startStandIns performs.
        startStandIns().stop()
        val app = appContext()
        val storage = SecureStorageManager.getInstance()
        // Saves an entitlement for the union id that the sign-in result carries, expiring
        // 86,400,000 ms (one day) from now, with 13 as the last argument.
        EntitlementManager.saveEntitlement(app, (System.currentTimeMillis() + 86_400_000L).toString(), "union-1", 13)
        // signed in with a Huawei account: the app's silent sign-in binds it
        HuaweiIdAuthManager.setAuthResult(AuthHuaweiId("union-1", "open-1", "code"))
        PaymentService.instance.initialize(app)
        assertEquals("open-1", PaymentService.instance.getAccountInfo()!!.openId)
        val service = HuaweiAccountService.instance
        service.loadBoundAccount()
        assertEquals("union-1", service.boundAccountInfo!!.unionId)
        assertTrue(EntitlementManager.checkEntitlement("union-1").isValid)

        // unbindAccount reports success with true before the state checks below run.
        assertTrue(service.unbindAccount(app))

        assertNull(service.boundAccountInfo)
        assertFalse(storage.getPrefs().contains("bound_account"))
        assertFalse(EntitlementManager.checkEntitlement("union-1").isValid)
        // The Huawei side is revoked too: silent sign-in no longer finds the account.
        PaymentService.instance.initialize(app)
        assertNull(PaymentService.instance.getAccountInfo())
    }
}
