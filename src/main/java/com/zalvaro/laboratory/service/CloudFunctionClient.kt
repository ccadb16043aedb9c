/*
 * Calls signed JSON endpoints of a cloud backend and turns their replies into results. Each public
 * suspend method builds a linked map of request fields with a millisecond timestamp and a fresh
 * 32-character nonce. signParams then adds the device signing public key and a Base64 signature
 * over the sorted field string, and postJson sends the map on the IO dispatcher. A reply is only
 * read when its code equals "SUCCESS", and fetchAndroidEncKey also checks the reply's nonce, clock
 * skew, expiry and Ed25519 signature. Failures mostly become null or a default result, but
 * fetchImageEncKey throws on a signing failure or a non-200 status.
 */
package com.zalvaro.laboratory.service

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.crypto.tink.subtle.Ed25519Verify
import com.zalvaro.laboratory.security.HmacSigner
import com.zalvaro.laboratory.security.KeystoreManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 云函数客户端
 */
object CloudFunctionClient {

    internal val gson = Gson()
    /**
     * One client is shared by every call, with 8-second connect and read limits. A slow or
     * unreachable backend surfaces as an exception from execute in postJson, and no public method
     * here catches it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * 验签参数构建：过滤 null/signature，按 key 字典序排序拼接 key1=value1&key2=value2&...
     */
    private fun buildSignString(params: LinkedHashMap<String, Any?>): String {
        // The server must rebuild exactly this string. Example: {nonce=ab, timestamp=5,
        // publicKey=k} gives "nonce=ab&publicKey=k&timestamp=5"; null entries and "signature" are
        // dropped, and values are printed with toString.
        return params.keys
            .filter { k -> k != "signature" && params[k] != null }
            .sorted()
            .joinToString("&") { k -> "$k=${params[k]}" }
    }

    /**
     * 响应解析：取 code / data
     */
    private fun extractCode(body: Map<*, *>?): String {
        // Returns "" when the body is null or its code is missing or not a string, so callers
        // comparing against "SUCCESS" treat all of these as failure.
        return (body?.get("code") as? String) ?: ""
    }

    @Suppress("UNCHECKED_CAST")
    private fun extractData(body: Map<*, *>?): Map<*, *>? {
        // Null unless "data" is a JSON object, which Gson's untyped parse yields as a map.
        return body?.get("data") as? Map<*, *>
    }

    /**
     * 生成 32 位随机 nonce（[a-zA-Z0-9]）
     */
    private val random = SecureRandom()
    /**
     * Draws each of the 32 characters from a 62-symbol alphabet with SecureRandom;
     * fetchAndroidEncKey uses the value to match a reply to its request.
     */
    private fun generateNonce(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuilder(32)
        repeat(32) { sb.append(chars[random.nextInt(chars.length)]) }
        return sb.toString()
    }

    /**
     * 参数签名：私钥签名，附加 signPublicKey 到参数
     */
    private fun signParams(params: LinkedHashMap<String, Any?>): Boolean {
        // Order matters: signPublicKey goes into params before buildSignString, so the key itself
        // is covered by the signature. "signature" is added last, and buildSignString skips that
        // entry anyway. Any exception, including one from key setup, becomes false.
        return try {
            KeystoreManager.getInstance().ensureKeyPairs()
            // Returns false when no public key exists under this alias, even after ensureKeyPairs.
            val signPublicKey = KeystoreManager.getInstance().getPublicKeyBase64("app_rsa_sign_key") ?: return false
            params["signPublicKey"] = signPublicKey
            val signStr = buildSignString(params)
            val signatureBytes = KeystoreManager.getInstance().signSha256(signStr.toByteArray(Charsets.UTF_8))
            params["signature"] = Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── 图片加密密钥 ──

    /**
     * 获取图片加密密钥
     * 非 200 状态抛出 HttpStatusError，业务码非 SUCCESS 时返回 null
     */
    @Throws(HttpStatusError::class)
    suspend fun fetchImageEncKey(publicKey: String, accountId: String?): String? {
        // timestamp is a Long, so Gson sends it as a JSON number while buildSignString prints its
        // decimal digits; the server must rebuild the signed string from the same digits.
        val params = linkedMapOf<String, Any?>(
            "publicKey" to publicKey,
            "timestamp" to System.currentTimeMillis(),
            "nonce" to generateNonce()
        )
        // When accountId is null or empty it is left out, not sent as "", which also keeps it out
        // of the signed string.
        if (!accountId.isNullOrEmpty()) {
            params["accountId"] = accountId
        }
        // Unlike the other calls, a signing failure here throws instead of returning null.
        if (!signParams(params)) throw IllegalStateException("签名失败")
        val result = withContext(Dispatchers.IO) {
            postJson(params, "/get_image_key")
        }
        // A non-200 status throws HttpStatusError carrying the backend's code and message, each ""
        // when the error body lacks it. A 200 reply with any other code just returns null.
        if (result.status != 200) {
            throw HttpStatusError(result.status, extractCode(result.body), (result.body?.get("message") as? String) ?: "")
        }
        if (extractCode(result.body) != "SUCCESS") return null
        val data = extractData(result.body)
        // Null when data or encryptedKey is missing or not a string.
        return data?.get("encryptedKey") as? String
    }

    // ── 领取匿名奖励 ──

    /**
     * 领取匿名奖励
     */
    suspend fun claimAnonRewards(anonAccountId: String, unionId: String): ClaimAnonRewardsResult {
        val params = linkedMapOf<String, Any?>(
            "anonAccountId" to anonAccountId,
            "unionId" to unionId,
            "timestamp" to System.currentTimeMillis(),
            "nonce" to generateNonce()
        )
        // Every failure path returns a result built with no arguments; only success passes true as
        // the third argument.
        if (!signParams(params)) return ClaimAnonRewardsResult()
        val result = withContext(Dispatchers.IO) {
            postJson(params, "/claim_anon_rewards")
        }
        if (result.status == 200 && extractCode(result.body) == "SUCCESS") {
            val data = extractData(result.body) ?: return ClaimAnonRewardsResult()
            // claimedMinutes arrives as a Gson number, so it is read through Number.toInt and
            // defaults to 0. expireTime stays null when absent.
            return ClaimAnonRewardsResult(
                data["expireTime"] as? String,
                (data["claimedMinutes"] as? Number)?.toInt() ?: 0,
                true
            )
        }
        return ClaimAnonRewardsResult()
    }

    // ── Android 端加密密钥获取 ──

    /**
     * 获取Android端加密密钥
     * 使用 RSA 公钥换取Android端密钥
     */
    suspend fun fetchAndroidEncKey(outTradeNo: String, accountId: String, certFingerprint: String): AndroidKeyResult? {
        // Reads the key under "app_rsa_key", a different alias from the "app_rsa_sign_key" used
        // for signing. A missing key or any exception gives null.
        val rsaPublicKey = try {
            KeystoreManager.getInstance().getPublicKeyBase64("app_rsa_key") ?: return null
        } catch (e: Exception) { return null }

        // Kept in a local so the reply's nonce can be compared against it.
        val nonce = generateNonce()
        val params = linkedMapOf<String, Any?>(
            "out_trade_no" to outTradeNo,
            "accountId" to accountId,
            "certFingerprint" to certFingerprint,
            "publicKey" to rsaPublicKey,
            "timestamp" to System.currentTimeMillis(),
            "nonce" to nonce
        )
        if (!signParams(params)) return null
        val result = withContext(Dispatchers.IO) {
            postJson(params, "/get_android_key")
        }
        if (result.status == 200 && extractCode(result.body) == "SUCCESS") {
            val data = extractData(result.body) ?: return null
            // This local receive time drives both the skew check and the expiry check.
            val resTimestamp = System.currentTimeMillis()
            val encryptedKey = data["encryptedKey"] as? String ?: return null
            val resSignature = data["signature"] as? String
            val resNonce = data["nonce"] as? String
            // A reply timestamp 200000 ms away from the receive time passes, one 300001 ms away
            // fails, and a missing timestamp fails.
            val resTimestampLong = (data["timestamp"] as? Number)?.toLong()
            val resExpireTime = data["expireTime"] as? String

            // 安全校验（返回验证：含 expireTime）
            // 1. 校验必要字段存在
            if (encryptedKey.isEmpty() || resSignature.isNullOrEmpty()) return null
            // 2. 校验 nonce 一致
            if (resNonce != nonce) return null
            // 3. 校验时间戳偏差（最大5分钟，单位毫秒）
            if (resTimestampLong == null || kotlin.math.abs(resTimestamp - resTimestampLong) > 300_000L) return null
            // 4. 校验会员未过期
            if (resExpireTime.isNullOrEmpty()) return null
            // A numeric expireTime is taken as an epoch value; any other text must match the UTC
            // pattern below or the method returns null.
            val asLong = resExpireTime.toLongOrNull()
            val expireMs = if (asLong != null) {
                // 10位秒级时间戳自动转毫秒级
                if (asLong < 10_000_000_000_000L) asLong * 1000L else asLong
            } else {
                // 兼容日期字符串格式（ISO 8601: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"）
                try {
                    // A fresh formatter is built per call because SimpleDateFormat keeps mutable
                    // state that concurrent calls could corrupt.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.parse(resExpireTime)?.time
                } catch (e: Exception) { null }
            } ?: return null
            // An expiry at or before the local receive time rejects the key.
            if (expireMs <= resTimestamp) return null
            // 5. ED25519 签名校验（统一格式：encryptedKey|nonce|timestamp|expireTime）
            val signedBytes = "$encryptedKey|$resNonce|$resTimestampLong|$resExpireTime".toByteArray(Charsets.UTF_8)
            // The signed text uses the timestamp printed from the Long and expireTime exactly as
            // received. Malformed Base64 in the signature returns null instead of throwing.
            val signatureBytes = try {
                Base64.decode(resSignature, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                return null
            }
            // 内置服务端公钥（X.509 编码：12 字节前缀 + 32 字节原始公钥）
            try {
                val keyBytes = Base64.decode("MCowBQYDK2VwAyEAhh5v3ETJCatWpzIz08j+Z84LN7r2DhUwdKuGbyn871o=", Base64.NO_WRAP)
                // 44 bytes = 12-byte X.509 prefix + 32-byte raw key; the prefix must equal
                // HmacSigner.publicKeyHeader.
                if (keyBytes.size != 44 || !keyBytes.copyOfRange(0, 12).contentEquals(HmacSigner.publicKeyHeader)) return null
                val rawKey = keyBytes.copyOfRange(keyBytes.size - 32, keyBytes.size)
                // A signature that does not verify throws GeneralSecurityException.
                Ed25519Verify(rawKey).verify(signatureBytes, signedBytes)
            } catch (e: Exception) {
                // Reached on bad key bytes or a failed verification, so a reply whose signature
                // does not verify never yields a key.
                return null
            }

            // encryptedKey is the same string checked above, and expireMs is the normalized epoch
            // value compared with the receive time.
            return AndroidKeyResult(
                data["encryptedKey"] as? String ?: return null,
                expireMs
            )
        }
        // Reached on a non-200 status or a code other than SUCCESS.
        return null
    }

    /**
     * 获取时长限制参数
     */
    suspend fun fetchTimeLimit(publicKey: String, accountId: String): TimeLimitResult? {
        // Follows the same signing path as the other calls, with publicKey and accountId both
        // required and signed.
        val params = linkedMapOf<String, Any?>(
            "publicKey" to publicKey,
            "accountId" to accountId,
            "timestamp" to System.currentTimeMillis(),
            "nonce" to generateNonce()
        )
        if (!signParams(params)) return null
        val result = withContext(Dispatchers.IO) {
            postJson(params, "/get_time_limit")
        }
        if (result.status == 200 && extractCode(result.body) == "SUCCESS") {
            val data = extractData(result.body) ?: return null
            // The limit is passed back still encrypted; a missing value gives null.
            val encLimit = data["encryptedTimeLimit"] as? String ?: return null
            // When allowedCategoryCount is missing or not numeric, 3 is used.
            val count = (data["allowedCategoryCount"] as? Number)?.toInt() ?: 3
            return TimeLimitResult(encLimit, count)
        }
        return null
    }

    // ── 底层HTTP封装 ──

    private fun postJson(params: LinkedHashMap<String, Any?>, path: String): HttpJsonResult {
        val base = CloudFunctionConfig.cloudBaseUrl
        // Avoids a doubled slash: base "x/" with path "/p" gives "x/p", and base "x" gives "x/p".
        val url = if (base.endsWith("/")) base + path.removePrefix("/") else base + path

        // Gson writes the map in insertion order, including the signPublicKey and signature that
        // signParams added. With default settings it leaves out entries whose value is null.
        val jsonBody = gson.toJson(params)
        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // use closes the response on every path, including the returns inside it.
        client.newCall(request).execute().use { response ->
            val statusCode = response.code
            // Both branches parse the body the same way. An empty body gives a null map, and
            // non-JSON content is caught and also gives null.
            if (statusCode == 200) {
                val body = response.body?.string()
                val parsed: Map<String, Any>? = try {
                    gson.fromJson(body, object : TypeToken<Map<String, Any>>() {}.type)
                } catch (e: Exception) {
                    null
                }
                return HttpJsonResult(statusCode, parsed)
            } else {
                // Error bodies are parsed too, so fetchImageEncKey can read code and message from
                // them.
                val errorBody = response.body?.string()
                return HttpJsonResult(statusCode, try { gson.fromJson(errorBody, object : TypeToken<Map<String, Any>>() {}.type) } catch (e: Exception) { null })
            }
        }
    }
}
