package com.zalvaro.laboratory.service

import android.content.Context
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.zalvaro.laboratory.model.BoundAccount
import locator.ServiceLocator

/** Suspend body of HuaweiAccountService.getAccountInfo: silent sign-in, caching the result for one hour and storing it as the bound account. */
class GetAccountInfoBody(
    private val context: Context,
    // owner whose account info is converted and cached
    /** Owning [HuaweiAccountService] instance. */
    private val owner: HuaweiAccountService,
) {
    suspend operator fun invoke(): HuaweiAccountInfo? {
        return try {
            val authParams = HuaweiIdAuthParamsHelper().setProfile().createParams()
            val authService = HuaweiIdAuthManager.getService(context, authParams)
            val task = authService.silentSignIn()
            val authHuaweiId: AuthHuaweiId = AccountManager.await(task)
            // The cache is written only when conversion yields non-null. A null result leaves the
            // previous cache untouched.
            owner.toAccountInfo(authHuaweiId)?.also {
                owner.accountInfo = it
                // 3600000 ms is one hour, stored as an absolute wall-clock expiry.
                owner.accountInfoExpiresAt = System.currentTimeMillis() + 3600000L
                // The verified account is the bound one that loadBoundAccount restores.
                val storage = ServiceLocator.getSecureStorage()
                storage.getPrefs().edit().putString("bound_account", storage.gson.toJson(BoundAccount(it.unionId, it.openId, it.bindTime))).apply()
            }
        } catch (ignored: Exception) {
            // Any failure, including silent sign-in failing, returns null.
            null
        }
    }
}
