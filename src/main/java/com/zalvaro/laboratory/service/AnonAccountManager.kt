/*
 * Derives an anonymous id from the SHA-256 of the Keystore public key under alias app_rsa_sign_key
 * and caches it. That id is then used to move rewards earned anonymously onto a real open id
 * through CloudFunctionClient.claimAnonRewards. On success the returned expiry is stored through
 * EntitlementManager.saveEntitlement. openId is kept apart from this flow and changes only through
 * saveOpenId.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import com.zalvaro.laboratory.security.KeystoreManager
import java.security.MessageDigest

/** The name the UI and ResourceLoader use for this object. */
typealias AccountHelper = AnonAccountManager

object AnonAccountManager {

    @Volatile private var cachedAnonId: String? = null

    /** The open id the app runs under ("anonymous" when no account could be restored). */
    @Volatile var openId: String? = null
        private set

    fun saveOpenId(id: String) {
        openId = id
    }

    fun getAnonId(): String? {
        // The id is computed once and reused. A failed key lookup returns null without caching
        // anything, so the next call tries again.
        cachedAnonId?.let { return it }
        val pubKey = try {
            KeystoreManager.instance.getPublicKeyBase64("app_rsa_sign_key")
        } catch (_: Exception) {
            null
        } ?: return null
        // The hash is taken over the Base64 text of the key, not the raw key bytes. Each byte
        // becomes two lowercase hex digits, giving 64 characters after the anon_ prefix.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(pubKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
        cachedAnonId = "anon_$hash"
        return cachedAnonId
    }

    suspend fun claimPendingRewards(activity: Context, huaweiOpenId: String): String? {
        // Empty or already-anonymous targets are refused, so rewards never move from one anonymous
        // id to another.
        if (huaweiOpenId.isEmpty() || huaweiOpenId.startsWith("anon_")) return null
        val anonId = getAnonId() ?: return null

        val result = try {
            CloudFunctionClient.claimAnonRewards(anonId, huaweiOpenId)
        } catch (_: Exception) {
            return null
        }

        if (result.success && result.claimedMinutes > 0 && !result.expireTime.isNullOrEmpty()) {
            EntitlementManager.saveEntitlement(
                activity, result.expireTime, huaweiOpenId,
                13
            )
            return result.expireTime
        }
        return null
    }
}
