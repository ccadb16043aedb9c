/*
 * Holds the device identity and the AES key for the PC unlock module, and sends JSON requests to
 * the backend. getOrCreateIdentity loads or creates a device id in identity.json and pairs it with
 * the Keystore public key. createOrder records an order number in that identity. fetchPcKey then
 * uses that order number to obtain an RSA-encrypted AES key through CloudFunctionClient, decrypts
 * it and caches it with its expiry. Identity state is guarded by identityLock and key state by
 * keyLock.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.huawei.hms.core.aidl.b_2
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.security.KeystoreManager
import base.HostActivity
import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client-side orchestration for the PC unlock module; receiver for the order extension functions
 * (CreateOrderBlock.kt, QueryOrderBlock.kt). IdentityFile matches identity.json.
 */
object PcUnlockManager {

    /**
     * Both timeouts are 15 seconds; a timeout throws inside httpJsonRequest and is reported there
     * as status 0.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    internal val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val secureRandom = SecureRandom()

    // 内存缓存
    internal var cachedKey: SecretKeySpec? = null
    /**
     * Expiry in epoch milliseconds as sent by the server; while it is 0 a cached key is never
     * treated as expired.
     */
    internal var keyExpiry: Long = 0L
    /**
     * Time of the last failed fetch. Non-forced fetches within 60 seconds of it return null
     * without a request, and a success resets it to 0.
     */
    private var lastFetchAttempt: Long = 0L

    internal val identityLock = Any()
    internal val keyLock = Any()

    // ============================================================
    // 身份管理
    // ============================================================

    internal var cachedIdentity: PcIdentity? = null

    fun getOrCreateIdentity(context: Context): PcIdentity? {
        synchronized(identityLock) {
            // The first successful call fixes the identity for the rest of the process, and later
            // calls return that same object.
            cachedIdentity?.let { return it }

            val identityFile = File(context.filesDir, "LaboratoryPC").apply {
                if (!exists()) {
                    try {
                        mkdirs()
                    } catch (e: Exception) {
                    }
                }
            }.let { File(it, "identity.json") }

            // Without a Keystore public key no identity is built and callers get null. Nothing is
            // cached, so the next call tries again.
            val platformId = try {
                KeystoreManager.instance.ensureKeyPairs()
                KeystoreManager.instance.getPublicKeyBase64("app_rsa_key")
            } catch (e: Exception) {
                null
            } ?: return null

            var deviceId: String? = null
            var orderNo: String? = null

            // Any exception while loading the file leaves deviceId and orderNo null, which leads
            // to a fresh device id below.
            if (identityFile.exists()) {
                try {
                    val data = gson.fromJson(
                        b_2.i1(identityFile),
                        IdentityFile::class.java
                    )
                    deviceId = data?.deviceId
                    orderNo = data?.orderNo
                } catch (e: Exception) {
                }
            }

            // A new id is 16 random bytes, so 32 hex characters, saved with no order number. If
            // the save throws, the id is still used in memory.
            if (deviceId.isNullOrEmpty()) {
                // 生成新的设备 ID（16 字节 hex）
                deviceId = randomHex(16)
                try {
                    val json = gson.toJson(IdentityFile(deviceId, null))
                    b_2.z1(identityFile, json)
                } catch (e: Exception) {
                }
            }

            cachedIdentity = PcIdentity(deviceId, platformId, orderNo)
            return cachedIdentity
        }
    }

    /** Contents of the persisted identity file. */
    internal data class IdentityFile(
        val deviceId: String? = null,
        val orderNo: String? = null
    )

    // 开通 / 查单: PcUnlockManager.createOrder (CreateOrderBlock.kt), PcUnlockManager.queryOrder (QueryOrderBlock.kt)

    // ============================================================
    // 密钥获取与缓存
    // ============================================================

    suspend fun fetchPcKey(context: Context, force: Boolean = false): SecretKeySpec? {
        synchronized(keyLock) {
            var result: SecretKeySpec? = null

            // A key whose non-zero expiry has passed is dropped here, so the code below treats it
            // as absent.
            if (cachedKey != null) {
                if (System.currentTimeMillis() >= keyExpiry && keyExpiry > 0) {
                    cachedKey = null
                    keyExpiry = 0
                } else {
                    result = cachedKey
                }
            }

            // force skips both the cache and the backoff. Example: a fetch fails at t=0; a normal
            // call at t=30s returns null without a request, while one at t=61s tries again.
            if (result != null && !force) return result

            val now = System.currentTimeMillis()
            if (!force && now - lastFetchAttempt < 60_000) return null
        }

        /**
         * The request runs outside keyLock, so concurrent callers may each fetch; whichever
         * finishes last writes the cache state.
         */
        val fetched = try {
            fetchPcKeyInternal(context)
        } catch (e: Exception) {
            null
        }

        synchronized(keyLock) {
            if (fetched != null) {
                cachedKey = fetched.first
                keyExpiry = fetched.second
                lastFetchAttempt = 0
                // 获取到新 key 后清空 ResourceLoader 的失败记录
                ResourceLoader.failedPaths.clear()
                return fetched.first
            }
            // Any failure, including an exception from fetchPcKeyInternal, starts the 60-second
            // backoff.
            lastFetchAttempt = System.currentTimeMillis()
            return null
        }
    }

    private suspend fun fetchPcKeyInternal(context: Context): Pair<SecretKeySpec, Long>? {
        val identity = getOrCreateIdentity(context) ?: return null
        val orderNo = identity.orderNo
        // No key can be requested before an order exists, and createOrder is what records orderNo.
        if (orderNo.isNullOrEmpty()) return null

        // The SHA-256 of the app signing certificate is sent as the device token, along with the
        // order number and device id.
        val deviceToken = KeystoreManager.getAppSigningCertSha256(context)
        val response = CloudFunctionClient.fetchAndroidEncKey(orderNo, identity.deviceId, deviceToken) ?: return null

        // 服务端返回的 key 经 RSA 加密并 Base64 编码
        val spec = try {
            val decrypted = KeystoreManager.instance.decryptRsa(Base64.decode(response.encryptedKey, Base64.DEFAULT))
            parseAesKey(String(decrypted, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }

        // Decrypt or parse failures give null rather than throwing; the expiry is returned exactly
        // as the response gives it.
        return if (spec != null) Pair(spec, response.expireAtMs) else null
    }

    // ============================================================
    // Entitlement 刷新
    // ============================================================

    suspend fun refreshEntitlement(activity: HostActivity): Boolean {
        val identity = getOrCreateIdentity(activity) ?: return false

        // 清除旧 entitlement
        synchronized(EntitlementManager.lock) {
            EntitlementManager.cachedVerification = null
        }

        // Both checks run whatever the first one returns, and each failure counts as false.
        val valid = try {
            EntitlementManager.verifyEntitlementFromServer(activity, identity.deviceId).isValid
        } catch (e: Exception) {
            false
        }
        val keyLoaded = try {
            fetchPcKey(activity, force = true) != null
        } catch (e: Exception) {
            false
        }
        // The refresh succeeds if either the server entitlement is valid or a key could be
        // fetched.
        return valid || keyLoaded
    }

    // ============================================================
    // API Client
    // ============================================================

    internal fun httpJsonRequest(method: String, path: String, data: Map<String, Any?>): HttpJsonResponse {
        // Trailing slashes are trimmed so that a path starting with '/' does not produce a double
        // slash.
        val baseUrl = CloudFunctionConfig.backendBaseUrl.trimEnd('/')
        val url: String
        val body: RequestBody?
        if (method.equals("GET", ignoreCase = true)) {
            // For GET, null values are dropped and keys and values are URL-encoded; for example
            // {out_trade_no=PC1, x=null} becomes ?out_trade_no=PC1. Other methods send the map as
            // a JSON body.
            val query = data.entries
                .filter { it.value != null }
                .joinToString("&") { (k, v) ->
                    "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v.toString(), "UTF-8")}"
                }
            url = "$baseUrl$path" + (if (query.isNotEmpty()) "?$query" else "")
            body = null
        } else {
            url = "$baseUrl$path"
            body = gson.toJson(data).toRequestBody(jsonMediaType)
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .method(method.uppercase(Locale.US), body)
            .build()

        // A network failure yields status 0 with a null body. A blank or non-JSON body keeps the
        // real status but a null body, so callers check both. JSON numbers come back as Double in
        // this untyped map.
        return try {
            httpClient.newCall(request).execute().use { response ->
                HttpJsonResponse(
                    response.code,
                    response.body?.string()?.takeIf { it.isNotBlank() }?.let {
                        try {
                            gson.fromJson(it, Map::class.java) as Map<*, *>
                        } catch (e: Exception) {
                            null
                        }
                    }
                )
            }
        } catch (e: Exception) {
            HttpJsonResponse(0, null)
        }
    }

    /**
     * len counts bytes, so the result has twice that many lowercase hex characters; randomHex(16)
     * gives 32.
     */
    internal fun randomHex(len: Int): String {
        val bytes = ByteArray(len)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 解析 AES key：兼容标准 Base64 和 URL-safe Base64，解码后须为 16/32 字节
     */
    private fun parseAesKey(raw: String): SecretKeySpec? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        val candidates = listOf(
            try {
                Base64.decode(trimmed, Base64.NO_WRAP)
            } catch (e: Exception) {
                null
            },
            try {
                Base64.decode(trimmed, Base64.NO_WRAP or Base64.URL_SAFE)
            } catch (e: Exception) {
                null
            },
        )

        // The standard alphabet is tried before the URL-safe one. For example, 24 Base64
        // characters that decode to 16 bytes give an AES-128 key, while 32 characters decoding to
        // 24 bytes are rejected.
        for (bytes in candidates.filterNotNull()) {
            when (bytes.size) {
                16, 32 -> return SecretKeySpec(bytes, "AES")
            }
        }
        return null
    }
}
