/*
 * Singleton holding account state: a time-limited cache of sign-in info, which PaymentService
 * reads, and the bound account restored from secure storage. toAccountInfo turns an HMS
 * AuthHuaweiId into the app's record. loadBoundAccount decodes the JSON stored under bound_account
 * with the storage's Gson. unbindAccount runs its work on the IO dispatcher.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.zalvaro.laboratory.model.BoundAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import locator.ServiceLocator

class HuaweiAccountService {
    companion object {
        /**
         * The instance is exposed as a Lazy so PaymentService can share it. The first read builds
         * it, and single-argument lazy synchronizes that creation.
         */
        @JvmField val instanceLazy: Lazy<HuaweiAccountService> = lazy(HuaweiAccountServiceFactory)

        val instance: HuaweiAccountService get() = instanceLazy.value

        /** The same singleton, for callers that ask for it as a function. */
        @JvmName("instance")
        fun getInstance(): HuaweiAccountService = instance
    }

    /**
     * Cached sign-in info. It is served only while the current time is before
     * accountInfoExpiresAt, in milliseconds.
     */
    @JvmField var accountInfo: HuaweiAccountInfo? = null
    /**
     * This is an epoch time in milliseconds; the initial 0 makes any cached info count as already
     * expired.
     */
    @JvmField var accountInfoExpiresAt: Long = 0L
    /**
     * Restored from the "bound_account" entry in secure storage. It is null if restoring fails.
     */
    @JvmField var boundAccountInfo: HuaweiAccountInfo? = null

    fun getBoundAccountInfo(): HuaweiAccountInfo? = boundAccountInfo

    // Returns null when either the union ID or the open ID is missing.
    fun toAccountInfo(huaweiId: AuthHuaweiId): HuaweiAccountInfo? {
        val unionId = huaweiId.unionId ?: ""
        val openId = huaweiId.openId ?: ""
        // Null ids become empty strings first, so this one length check covers both missing and
        // empty ids.
        if (unionId.length == 0 || openId.length == 0) {
            return null
        }
        // isVerified is always true here, and bindTime is the moment of conversion.
        return HuaweiAccountInfo(unionId, openId, huaweiId.authorizationCode, true, System.currentTimeMillis())
    }

    /**
     * Both AccountManager.initFromCache and PaymentService.initialize call this. Each call reads
     * storage again and either replaces the field, clears it on failure, or leaves it when there
     * is no entry.
     */
    fun loadBoundAccount() {
        try {
            val storage = ServiceLocator.getSecureStorage()
            val stored = storage.getPrefs().getString("bound_account", null)
            val boundaccount = if (stored == null) null else storage.gson.fromJson(stored, BoundAccount::class.java)
            // With no stored entry, any previous boundAccountInfo is left unchanged.
            if (boundaccount == null) {
                return
            }
            // The stored account name fills the openId slot. The authorization code is not
            // persisted, so it is null.
            boundAccountInfo = HuaweiAccountInfo(boundaccount.huaweiAccountId, boundaccount.accountName, null, true, boundaccount.boundAt)
        } catch (e: Exception) {
            // Any read or decode failure clears the bound account instead of propagating.
            boundAccountInfo = null
        }
    }

    /**
     * Runs UnbindAccountBody, given the context and this service, on the IO dispatcher and returns
     * its Boolean.
     */
    suspend fun unbindAccount(activity: Context): Boolean =
        withContext(Dispatchers.IO) { UnbindAccountBody(activity, this@HuaweiAccountService)() }
}
