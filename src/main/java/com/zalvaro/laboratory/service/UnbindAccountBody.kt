package com.zalvaro.laboratory.service

import android.content.Context
import androidx.core.content.edit
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper
import locator.ServiceLocator

/** Suspend body of HuaweiAccountService.unbindAccount: revokes authorization and clears local account state. */
class UnbindAccountBody(
    private val context: Context,
    // owner whose cached account state is cleared
    /** Owning [HuaweiAccountService] instance. */
    private val owner: HuaweiAccountService,
) {
    suspend operator fun invoke(): Boolean {
        // Best-effort revocation of Huawei-side grant.
        try {
            val authParams = HuaweiIdAuthParamsHelper().setProfile().createParams()
            val service = HuaweiIdAuthManager.getService(context, authParams)
            // A failed revocation still falls through to local cleanup.
            AccountManager.await(service.cancelAuthorization())
        } catch (ignored: Exception) { }
        // Local cleanup: clear the bound account and entitlement caches.
        try {
            val secureStorage = ServiceLocator.secureStorage()
            // If prefs is null the stored account is left in place. The entitlement caches are
            // still cleared.
            secureStorage.prefs?.edit { remove("bound_account") }
            secureStorage.clearEntitlementCache()
            secureStorage.clearEntitlementHmac()
        } catch (ignored: Exception) { }
        // In-memory state is reset even if storage cleanup threw.
        owner.boundAccountInfo = null
        owner.accountInfo = null
        owner.accountInfoExpiresAt = 0L
        // Always true; failures in either step are not reported.
        return true
    }
}
