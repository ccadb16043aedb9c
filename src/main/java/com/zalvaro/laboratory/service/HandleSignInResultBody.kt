package com.zalvaro.laboratory.service

import android.content.Intent
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.result.AuthHuaweiId

/** Suspend body of HuaweiAccountService.handleSignInResult: parses the sign-in intent, caching the result for one hour. */
class HandleSignInResultBody(
    private val data: Intent,
    // owner whose account info is converted and cached
    /** Owning [HuaweiAccountService] instance. */
    private val owner: HuaweiAccountService,
) {
    suspend operator fun invoke(): HuaweiAccountInfo? {
        return try {
            val task = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
            // result throws if parsing failed; the catch below turns that into null.
            val authHuaweiId: AuthHuaweiId = task.result
            owner.toAccountInfo(authHuaweiId)?.also {
                owner.accountInfo = it
                // Same one-hour expiry as getAccountInfo, so both paths cache alike.
                owner.accountInfoExpiresAt = System.currentTimeMillis() + 3600000L
            }
        } catch (ignored: Exception) {
            null
        }
    }
}
