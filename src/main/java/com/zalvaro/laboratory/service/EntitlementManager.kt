/*
 * Keeps one shared entitlement state for the app. `init` gives the key provider and entitlement
 * storage the application context. `saveEntitlement` writes a cache record together with the
 * current public-key fingerprint, and `getValidCache` reads it back only while the fingerprint,
 * expiry and account still match. `verifyEntitlementFromServer` fetches an RSA-encrypted expiry
 * from the cloud function, decrypts it locally, saves a valid one and remembers the outcome for
 * ten minutes under `lock`. When keys, user id or server are unavailable, it falls back to
 * `checkEntitlement` on the local cache. `checkEntitlementStatus` turns either path into an
 * `EntitlementCheckResult`.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import android.util.Base64
import com.zalvaro.laboratory.model.EntitlementCache
import com.zalvaro.laboratory.security.HmacKeyProvider
import base.HostActivity
import locator.ServiceLocator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 授权管理单例
 * 统一管理授权缓存和加密偏好文件，
 * 并通过服务端下发的 RSA 加密授权时间校验授权有效性
 */
object EntitlementManager {

    /**
     * Set by `init`; the other entry points call `init` only while this is still null, so the
     * first context passed in stays in use.
     */
    internal var appContext: Context? = null

    /**
     * Both warm-up steps swallow their exceptions, so `init` itself never throws.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // 预热加密偏好文件
        try { if (HmacKeyProvider.appContext == null) HmacKeyProvider.appContext = context.applicationContext; HmacKeyProvider.getEncryptedPrefs() } catch (_: Exception) {}
        // 初始化授权存储
        try { ServiceLocator.entitlementStorage().appContext = context.applicationContext; ServiceLocator.entitlementStorage().openPrefs() } catch (_: Exception) {}
    }

    /** 10 分钟内不重复请求服务端 */
    private const val SERVER_VALIDATION_INTERVAL_MS = 10 * 60 * 1000L

    /**
     * Last server outcome and when it was taken. This object reads and writes it only inside
     * `synchronized(lock)`, and `saveEntitlement` resets it to null.
     */
    internal var cachedVerification: ServerValidationCache? = null
    internal val lock = Any()

    /**
     * Returns the stored record only if it is marked valid, any stored fingerprint equals the
     * current one, the expiry parses and lies in the future, and the account matches; otherwise it
     * returns null, including when storage reads throw.
     */
    fun getValidCache(savedUserId: String?): EntitlementCache? {
        val prefs = try { ServiceLocator.entitlementStorage().loadEntitlementCache() } catch (e: Exception) { return null } ?: return null
        if (!prefs.isValid) return null

        // 检查本地缓存指纹是否与当前公钥指纹一致，不一致时清除授权缓存和 HMAC
        val cachedFingerprint = try {
            val securePrefs = ServiceLocator.entitlementStorage().getPrefs()
            securePrefs.getString("entitlement_fingerprint", null)
        } catch (_: Exception) {
            return null
        }

        // With no stored fingerprint this comparison is skipped, so a cache saved while the
        // fingerprint was empty is still accepted.
        if (cachedFingerprint != null) {
            val currentFingerprint = ServiceLocator.rsaKeyManager().getPublicKeyFingerprint()
            if (currentFingerprint.isEmpty()) {
                return null  // 当前指纹为空，无法校验
            }
            // A changed key drops the cache, its HMAC and the fingerprint together, so later calls
            // stop at the missing cache instead of reaching this branch.
            if (cachedFingerprint != currentFingerprint) {
                ServiceLocator.entitlementStorage().clearEntitlementCache()
                ServiceLocator.entitlementStorage().clearEntitlementHmac()
                // 同步清除 entitlement_fingerprint，防止次次触发
                val hmacPrefs = ServiceLocator.entitlementStorage().prefs
                if (hmacPrefs != null) {
                    hmacPrefs.edit().remove("entitlement_fingerprint").apply()
                }
                return null
            }
        }

        // 检查过期时间（支持 epoch millis 和 ISO 8601）
        val expireDate = parseDate(prefs.expireTime) ?: return null
        // `after()` is strict, so an expiry equal to the current instant already counts as
        // expired.
        if (!expireDate.after(Date())) return null

        // 仅 accountId 非空且不匹配才拒绝
        if (!savedUserId.isNullOrEmpty() && !prefs.accountId.isNullOrEmpty()
            && prefs.accountId != savedUserId) return null

        // Reached with an account mismatch only when one side is empty; for example, a null
        // `savedUserId` accepts a record for any account.
        return prefs
    }

    /**
     * Local-only check and fallback for the server path. No valid cache gives "invalid" with 3
     * categories. Otherwise it returns the cached expiry and count, where a stored count of 0 or
     * less is reported as 13.
     */
    fun checkEntitlement(savedUserId: String?): ServerEntitlementResult {
        val prefs = getValidCache(savedUserId)
        if (prefs == null) {
            // 无有效本地缓存，返回无授权状态
            return ServerEntitlementResult(
                false,
                null,
                3
            )
        }
        val expireTime = parseDate(prefs.expireTime)
        val categoryCount = if (prefs.allowedCategoryCount > 0) prefs.allowedCategoryCount else 13
        return ServerEntitlementResult(
            true,
            expireTime,
            categoryCount
        )
    }

    // parseDate: 统一日期解析，支持 epoch millis 和 ISO 8601
    fun parseDate(value: String): Date? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null

        // A bare integer is read as epoch milliseconds, so "0" gives the epoch start.
        trimmed.toLongOrNull()?.let { return Date(it) }

        // Tries the millisecond pattern, then whole seconds. Both expect a literal Z and read the
        // text as UTC, so a value with an offset such as +08:00 fails both and yields null.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
            try {
                // A new formatter per attempt means no `SimpleDateFormat` instance, which is not
                // thread-safe, is shared between callers.
                val format = SimpleDateFormat(pattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(trimmed)?.let { return it }
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    fun saveEntitlement(context: Context?, expireTime: String, accountId: String, allowedCategoryCount: Int) {
        if (context != null && appContext == null) {
            init(context)
        }

        // For example, 2 is kept and marked restricted, while -1 is stored as 13 and unrestricted.
        val safeCategoryCount = if (allowedCategoryCount <= 0) 13 else allowedCategoryCount
        val cacheData = EntitlementCache(
            isValid = true,
            expireTime = expireTime,
            accountId = accountId,
            isRestricted = safeCategoryCount <= 3,
            allowedCategoryCount = safeCategoryCount,
            cachedAt = System.currentTimeMillis()
        )

        // The fingerprint is written next to the cache so that `getValidCache` later compares
        // against the key in use now. An empty fingerprint is not stored, which disables that
        // comparison.
        try {
            ServiceLocator.entitlementStorage().saveEntitlementCache(cacheData)
            val fingerprint = ServiceLocator.rsaKeyManager().getPublicKeyFingerprint()
            if (fingerprint.isNotEmpty()) {
                val hmacPrefs = ServiceLocator.entitlementStorage().getPrefs()
                hmacPrefs.edit().putString("entitlement_fingerprint", fingerprint).apply()
            }
        } catch (_: Exception) {}

        // 保存后清除服务端验证缓存
        synchronized(lock) { cachedVerification = null }
    }

    /**
     * Server result first. If it is invalid but a local cache still passes `getValidCache`, VALID
     * is reported from the cache. Only when both fail is NO_LOCAL_FILE returned, restricted to 3
     * categories.
     */
    suspend fun checkEntitlementStatus(context: HostActivity?, savedUserId: String?): EntitlementCheckResult {
        // 首次调用时初始化 appContext
        if (appContext == null && context != null) {
            init(context)
        }

        val serverResult = verifyEntitlementFromServer(context, savedUserId)
        return if (serverResult.isValid) {
            EntitlementCheckResult(
                EntitlementStatus.VALID,
                serverResult.expireTime,
                savedUserId,
                serverResult.allowedCategoryCount <= 3,
                serverResult.allowedCategoryCount
            )
        } else {
            val cache = getValidCache(savedUserId)
            if (cache != null) {
                val categoryCount = if (cache.allowedCategoryCount > 0) cache.allowedCategoryCount else 13
                EntitlementCheckResult(
                    EntitlementStatus.VALID,
                    parseDate(cache.expireTime),
                    cache.accountId,
                    categoryCount <= 3,
                    categoryCount
                )
            } else {
                EntitlementCheckResult(
                    EntitlementStatus.NO_LOCAL_FILE,
                    null,
                    savedUserId,
                    true,
                    3
                )
            }
        }
    }

    /**
     * 从服务器获取加密的授权时间，用本地 RSA 私钥解密后校验有效性。
     * 返回解密后的 time_limit 和 allowed_category_count。
     * 结果缓存 10 分钟，避免短时间内重复请求服务器。
     */
    suspend fun verifyEntitlementFromServer(context: HostActivity?, savedUserId: String?): ServerEntitlementResult {
        if (context != null && appContext == null) {
            init(context)
        }

        val now = System.currentTimeMillis()

        // 检查缓存，10 分钟内不重复请求
        // 读取 cachedVerification 同样加锁，避免与写入并发
        val cachedResult = synchronized(lock) {
            val cached = cachedVerification ?: return@synchronized null
            // Invalid outcomes are reused too. With a stored timestamp of 0, a `now` of 599999 ms
            // hits the memo and 600000 misses it.
            if (now - cached.timestamp < SERVER_VALIDATION_INTERVAL_MS) {
                return@synchronized ServerEntitlementResult(
                    cached.isValid,
                    cached.expireTime,
                    cached.allowedCategoryCount
                )
            }
            null
        }
        if (cachedResult != null) return cachedResult

        // 密钥未就绪时降级为本地缓存校验
        if (!ServiceLocator.rsaKeyManager().keysReady) return checkEntitlement(savedUserId)
        // Each early return from here on goes through `checkEntitlement` and leaves
        // `cachedVerification` unchanged, so the next call asks the server again.
        val appPublicKey = try { ServiceLocator.rsaKeyManager().getPublicKeyBase64("app_rsa_key") } catch (_: Exception) { null }
        if (appPublicKey == null) return checkEntitlement(savedUserId)

        // savedUserId 为空时降级为本地缓存校验
        if (savedUserId.isNullOrEmpty()) return checkEntitlement(savedUserId)

        // 服务器异常时降级为本地缓存校验
        val timeLimit = try {
            CloudFunctionClient.fetchTimeLimit(appPublicKey, savedUserId)
        } catch (_: Exception) { null }
        if (timeLimit == null) return checkEntitlement(savedUserId)

        // 用本地 RSA 私钥解密
        val decrypted = try {
            // The field is Base64 without line wraps. The bytes go through `decryptRsa` and are
            // read as UTF-8 text that `parseDate` must accept.
            val encryptedBytes = Base64.decode(timeLimit.encryptedTimeLimit, Base64.NO_WRAP)
            val decryptedBytes = ServiceLocator.rsaKeyManager().decryptRsa(encryptedBytes)
            String(decryptedBytes, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            // 解密失败时视为无授权
            null
        }

        val expireTime = if (decrypted != null) parseDate(decrypted) else null

        val isValid = expireTime != null && expireTime.after(Date())

        // Only a future expiry is saved. `saveEntitlement` clears `cachedVerification`, and the
        // block below then sets it to this result. The returned count is the server's value as
        // sent, while the stored one becomes 13 if it is 0 or less.
        val result = if (isValid && decrypted != null) {
            saveEntitlement(context, decrypted, savedUserId, timeLimit.allowedCategoryCount)
            ServerEntitlementResult(
                true,
                expireTime,
                timeLimit.allowedCategoryCount
            )
        } else {
            ServerEntitlementResult(
                false,
                expireTime,
                3
            )
        }

        // 更新缓存
        synchronized(lock) {
            cachedVerification = ServerValidationCache(
                isValid,
                now,
                expireTime,
                result.allowedCategoryCount
            )
        }

        return result
    }
}
