/*
 * Loads bitmaps, a category tree and per-item layer configs from the app's assets, decrypting
 * encrypted assets with AES-CBC. There are two keys. Paths accepted by ComponentPathFilter use an
 * app-wide AES key. A cloud function returns that key wrapped under a Keystore RSA key, and the
 * wrapped form is cached in base.enc. All other paths use the time-limited key held by
 * PcUnlockManager. init must run first: it sets appContext, which every asset read needs, and
 * starts the key load, PC key fetch and account setup as independent background coroutines.
 * aesKey, aesKeyReady, failedPaths and bitmapCache are shared by all callers of this object.
 */
package com.zalvaro.laboratory.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvaro.laboratory.security.ComponentPathFilter
import com.zalvaro.laboratory.security.KeystoreManager
import com.zalvaro.laboratory.security.SecureStorageManager
import com.zalvaro.laboratory.service.AccountHelper
import com.zalvaro.laboratory.service.AccountManager
import com.zalvaro.laboratory.service.CloudFunctionClient
import com.zalvaro.laboratory.service.EntitlementManager
import com.zalvaro.laboratory.service.HttpStatusError
import com.zalvaro.laboratory.service.HuaweiAccountService
import com.zalvaro.laboratory.service.PcUnlockManager
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Type
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 资源加载器
 */
object ResourceLoader {
    /**
     * Capacity is one eighth of the VM's maximum heap in bytes; for example, a 256 MiB heap gives
     * 33554432.
     */
    private val bitmapCache = BitmapCache((Runtime.getRuntime().maxMemory() / 8).toInt())
    /**
     * Thumbnail paths that failed to load; the palette clears it so they are tried again.
     */
    internal val failedPaths = mutableSetOf<String>()
    /**
     * Serialises key loading, so the init coroutine and the network callback cannot fetch the key
     * concurrently.
     */
    private val loadMutex = Mutex()
    internal val gson = Gson()
    internal var appContext: Context? = null
    private var initialized = false
    @Volatile private var aesKey: SecretKeySpec? = null
    /**
     * Set to true only after setAesKey has accepted a key, so a true value implies aesKey is
     * non-null.
     */
    @JvmField @Volatile var aesKeyReady = false

    val isAesKeyReady: Boolean get() = aesKeyReady

    /**
     * Every parameter has a default, so Gson can use the no-arg constructor, and fields absent
     * from the JSON keep these values; null lists are turned into empty lists in loadLayersConfig.
     */
    private data class LayersConfigRaw(
        val width: Double = 0.0,
        val height: Double = 0.0,
        val layers: List<LayerInfo>? = null,
        val terminals: List<TerminalDef>? = null
    )

    /**
     * Repeated calls return at once. The three launches run concurrently, with no ordering between
     * them. If account restore throws, the user is recorded as anonymous.
     */
    fun init(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        initialized = true
        CoroutineScope(Dispatchers.Default).launch {
            initLoadAesKey(context)
        }
        CoroutineScope(Dispatchers.Default).launch {
            initFetchPcKey(context)
        }
        CoroutineScope(Dispatchers.Default).launch {
            try {
                AccountManager.initFromCache(context)
            } catch (e: Exception) {
                AccountHelper.saveOpenId("anonymous")
                AccountManager.markAnonymous()
            }
        }
        registerNetworkReloadCallback(context)
    }

    /**
     * Failures are swallowed here; the key can still arrive later through onNetworkAvailable or
     * another loadAesKey call.
     */
    private suspend fun initLoadAesKey(context: Context) {
        try {
            loadAesKey(context)
        } catch (e: Exception) {
            // Silent failure
        }
    }

    private suspend fun initFetchPcKey(context: Context) {
        try {
            PcUnlockManager.fetchPcKey(context, force = false)
        } catch (e: Exception) {
            // Silent failure
        }
    }

    /**
     * Called by NetworkMonitor when a network becomes available while the key is not ready.
     */
    fun onNetworkAvailable(context: Context) {
        CoroutineScope(Dispatchers.IO).launch { onNetworkAvailableLoadAesKey(context) }
    }

    private suspend fun onNetworkAvailableLoadAesKey(context: Context) {
        try {
            loadAesKey(context)
        } catch (e: Exception) {
            // Silent failure
        }
    }

    /**
     * Any failure, including a missing connectivity service, leaves no callback registered and is
     * ignored.
     */
    private fun registerNetworkReloadCallback(context: Context) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                ?: return
            val request = android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, NetworkMonitor(context))
        } catch (_: Exception) {}
    }

    /**
     * Double-checked: the unlocked check is the fast path. The recheck inside the lock lets a
     * caller that waited on the mutex return true without refetching after the first caller
     * succeeded.
     */
    internal suspend fun loadAesKey(context: Context): Boolean {
        if (aesKeyReady) return true
        return loadMutex.withLock {
            if (aesKeyReady) return@withLock true
            withContext(Dispatchers.Default) {
                loadAesKeyBlock(context)
            }
        }
    }

    private suspend fun loadAesKeyBlock(context: Context) = doLoadAesKey(context)

    /**
     * Returns false rather than throwing on every expected failure: keys not ready, no public key,
     * network error, null response, or RSA or key-format failure.
     */
    private suspend fun doLoadAesKey(context: Context): Boolean {
        // 1. 确保 Keystore 密钥对存在
        try {
            KeystoreManager.getInstance().ensureKeyPairs()
        } catch (_: Exception) {}

        val keystoreManager = KeystoreManager.getInstance()
        if (!keystoreManager.isKeysReady()) return false

        // 2. 优先检查本地缓存（无需等待网络或华为账号）
        val cacheFile = File(context.filesDir, "base.enc")
        // A cache that fails to parse, decrypt or match the current key fingerprint is deleted,
        // and the method falls through to a network fetch.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            try {
                val plaintext = readCacheFile(cacheFile)
                setAesKey(plaintext)
                aesKeyReady = true
                return true
            } catch (_: Exception) {
                cacheFile.delete() // 缓存损坏，清除后从服务端重新获取
            }
        }

        // 3. 无缓存，从服务端获取 AES 密钥
        // A. 获取 RSA 公钥
        val publicKeyBase64 = keystoreManager.getPublicKeyBase64("app_rsa_key")
            ?: return false

        // B. 获取账号标识
        var accountId: String? = null
        // Account id precedence: Huawei unionId, then the entitlement cache accountId, then the
        // anonymous id, then a fixed fallback. Empty strings count as absent at each step.
        try {
            // 优先从华为账号 SDK 获取
            val accountService = HuaweiAccountService.getInstance()
            val huaweiAccount = accountService.getBoundAccountInfo()
                ?: run {
                    accountService.loadBoundAccount()
                    accountService.getBoundAccountInfo()
                }
            accountId = huaweiAccount?.unionId?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {}
        if (accountId == null) {
            try {
                // 次选：从权益缓存获取账号标识
                if (EntitlementManager.appContext == null) {
                    EntitlementManager.init(context)
                }
                val cached = try { SecureStorageManager.getInstance().loadEntitlementCache() } catch (_: Exception) { null }
                accountId = cached?.accountId?.takeIf { it.isNotEmpty() }
            } catch (_: Exception) {}
        }
        val resolvedAccountId = accountId ?: try {
            // 末次：使用匿名标识
            AccountHelper.getAnonId()?.takeIf { it.isNotEmpty() }
                ?: "default_account"
        } catch (_: Exception) {
            "default_account"
        }

        // A 401 status stores an update-the-app message in AccountManager.errorMessage; any other
        // error stores a check-network message. Both return false.
        val encryptedKey = try {
            CloudFunctionClient.fetchImageEncKey(publicKeyBase64, resolvedAccountId)
        } catch (e: HttpStatusError) {
            val msg = if (e.statusCode == 401) "应用验证失败，请更新应用后重试" else "请检查网络连接"
            AccountManager.errorMessage = msg
            return false
        } catch (_: Exception) {
            AccountManager.errorMessage = "请检查网络连接"
            return false
        }
        if (encryptedKey == null) {
            return false
        }

        // C. 写入缓存（RSA 加密的 AES 密钥，下次启动直接从本地解密）
        try {
            // The wrapped key is cached before it is unwrapped. A write failure is ignored, so the
            // key still serves this session and is fetched again on the next start.
            writeCacheFile(encryptedKey, cacheFile)
        } catch (_: Exception) {}

        // D. 解密 AES 密钥并加载到内存
        val plaintext = try {
            val combined = Base64.decode(encryptedKey, Base64.NO_WRAP)
            val plaintextBytes = keystoreManager.decryptRsa(combined)
            String(plaintextBytes, Charsets.UTF_8).trim()
        } catch (_: Exception) {
            return false
        }

        return try {
            setAesKey(plaintext)
            aesKeyReady = true
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 将 RSA 加密后的 AES 密钥写入缓存文件。
     * 格式：第1行 "RSA"，第2行 RSA 公钥指纹，第3行 RSA 加密后的 AES 密钥
     * 重启后用 Keystore 中的 RSA 私钥解密
     */
    private fun writeCacheFile(base64AesKey: String, file: File) {
        // On failure the partial file is deleted and the exception is rethrown to the caller,
        // which ignores it.
        try {
            val km = KeystoreManager.getInstance()
            val fingerprint = km.getPublicKeyFingerprint()
            val content = "RSA\n$fingerprint\n$base64AesKey"
            file.writeText(content)
        } catch (e: Exception) {
            try {
                file.delete()
            } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * 读取缓存文件，用 RSA 私钥在 Keystore 中解密得到 AES 密钥。
     */
    private fun readCacheFile(file: File): String {
        // Two lines are read as method plus key, with no fingerprint check. Three or more lines
        // are read as method, fingerprint and key, and any further lines are ignored. One line is
        // rejected.
        val content = file.readText()
        val lines = content.split("\n")

        if (lines.size < 2) {
            throw IllegalStateException("Invalid cache file format")
        }

        val encryptionMethod = lines[0]
        val storedFingerprint = if (lines.size >= 3) lines[1] else null
        val encryptedAesKey = if (lines.size >= 3) lines[2] else lines[1]

        if (encryptionMethod != "RSA") {
            throw IllegalStateException("Unsupported encryption method: $encryptionMethod")
        }

        val keystoreManager = KeystoreManager.getInstance()
        if (!keystoreManager.isKeysReady()) {
            throw IllegalStateException("RSA key not ready")
        }

        // 验证 RSA 公钥指纹
        if (storedFingerprint != null) {
            // A fingerprint mismatch means the Keystore pair changed since the file was written,
            // so the wrapped key could not be decrypted anyway; the exception makes the caller
            // delete the cache.
            val currentFingerprint = keystoreManager.getPublicKeyFingerprint()
            if (storedFingerprint != currentFingerprint) {
                throw IllegalStateException("Fingerprint mismatch")
            }
        }

        // RSA 解密
        val combined = Base64.decode(encryptedAesKey, Base64.NO_WRAP)
        val plaintextBytes = keystoreManager.decryptRsa(combined)
        return String(plaintextBytes, Charsets.UTF_8).trim()
    }

    private fun setAesKey(base64Key: String) {
        val decoded = Base64.decode(base64Key, Base64.NO_WRAP)
        // Only 16- or 32-byte keys (AES-128 or AES-256) are accepted; a 16-byte key arrives as 24
        // Base64 characters.
        check(decoded.size == 16 || decoded.size == 32) { "Invalid AES key size: ${decoded.size}" }
        val keySpec = SecretKeySpec(decoded, "AES")
        aesKey = keySpec
        // Clearing failedPaths lets images that failed before a new key was installed be tried
        // again.
        failedPaths.clear()
    }

    private fun decryptResource(path: String, encryptedData: ByteArray): ByteArray {
        require(encryptedData.isNotEmpty()) { "Encrypted file is empty: $path" }
        // Expiry rules for the PcUnlockManager key: an expiry of zero or less means it never
        // expires. An expired key is cleared under keyLock, so later calls also fail until a new
        // key is stored.
        val key = if (ComponentPathFilter.isAllowedPath(path)) {
            aesKey ?: throw IllegalStateException("资源解密密钥未就绪，无法解密 $path")
        } else {
            val k = synchronized(PcUnlockManager.keyLock) {
                val cached = PcUnlockManager.cachedKey
                val expiry = PcUnlockManager.keyExpiry
                val valid = cached != null && (expiry <= 0 || System.currentTimeMillis() < expiry)
                if (valid) {
                    cached
                } else {
                    if (cached != null) {
                        PcUnlockManager.cachedKey = null
                        PcUnlockManager.keyExpiry = 0L
                    }
                    null
                }
            }
            k ?: throw IllegalStateException("付费目录解密密钥（Android_key）未就绪：微信扫码解锁后可用")
        }
        // Layout: a 16-byte IV followed by CBC ciphertext. For example, a 48-byte file gives a
        // 16-byte IV and 32 bytes of ciphertext, so at most 31 plaintext bytes after PKCS5 padding
        // is removed.
        require(encryptedData.size >= 17) { "Encrypted data too short: $path" }
        val iv = encryptedData.copyOfRange(0, 16)
        val ciphertext = encryptedData.copyOfRange(16, encryptedData.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return cipher.doFinal(ciphertext)
    }

    /**
     * A cache hit returns before the failedPaths check. Only empty data or a decode failure adds
     * the path to failedPaths. A missing asset or missing key throws without marking it, so it is
     * retried on the next call.
     */
    fun loadBitmap(path: String, preferEnc: Boolean): Bitmap {
        path.requireNonEmptyPath()
        bitmapCache.get(path)?.let { return it }
        check(path !in failedPaths) { "Previously failed: $path" }
        val rawData = if (preferEnc) {
            val encPath = path.toEncryptedName()
            decryptResource(encPath, readAssetBytes(encPath))
        } else {
            // Without preferEnc, the plain asset is tried first; any exception there, such as a
            // missing file, falls back to the encrypted twin.
            try {
                readAssetBytes(path)
            } catch (_: Exception) {
                val encPath = path.toEncryptedName()
                decryptResource(encPath, readAssetBytes(encPath))
            }
        }
        if (rawData.isEmpty()) {
            failedPaths.add(path)
            throw IllegalStateException("Image data is empty: $path")
        }
        return BitmapFactory.decodeByteArray(rawData, 0, rawData.size)?.also {
            bitmapCache.put(path, it)
        } ?: run {
            failedPaths.add(path)
            throw IllegalStateException("Bitmap decode failed: $path")
        }
    }

    /**
     * Reads the whole stream in 8 KiB chunks. The initial buffer is the larger of 8192 and the
     * bytes reported as available.
     */
    private fun readAssetBytes(path: String): ByteArray {
        path.requireNonEmptyPath()
        val ctx = appContext
        return ctx?.assets?.open(path)?.use { input ->
            val output = ByteArrayOutputStream(maxOf(8192, input.available()))
            val buffer = ByteArray(8192)
            var len: Int
            while (input.read(buffer).also { len = it } >= 0) {
                output.write(buffer, 0, len)
            }
            output.toByteArray()
        } ?: throw IllegalStateException("Context not initialized")
    }

    /**
     * config.json is read as plain UTF-8 and is never decrypted.
     */
    fun readConfigJson(): String {
        val ctx = appContext
        return ctx?.assets?.open("config.json")?.let { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        } ?: throw IllegalStateException("Context not initialized")
    }

    fun loadCategoryTree(context: Context): List<CategoryNode> {
        // Any read or parse failure, or blank JSON, yields an empty list instead of an exception.
        val configJson = try {
            readConfigJson()
        } catch (e: Exception) {
            return emptyList()
        }
        if (configJson.isBlank()) return emptyList()
        return try {
            // The parameterised type makes Gson build CategoryNode elements rather than generic
            // maps.
            val type: Type = TypeToken.getParameterized(List::class.java, CategoryNode::class.java).type
            gson.fromJson<List<CategoryNode>>(configJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun loadLayersConfig(basePath: String, name: String): LayersConfig {
        require(basePath.isNotBlank()) { "basePath must be non-empty" }
        require(name.isNotBlank()) { "name must be non-empty" }
        // For basePath "a" and name "b", the path is "a/b/layers". It has no extension, so the
        // asset read is "a/b/layers.enc".
        val path = "$basePath/$name/layers"
        path.requireNonEmptyPath()
        val encPath = path.toEncryptedName()
        val rawData = readAssetBytes(encPath)
        check(rawData.isNotEmpty()) { "Encrypted file $encPath is empty" }
        val plaintextData = decryptResource(encPath, rawData)
        val json = String(plaintextData, Charsets.UTF_8)
        // Parse errors from Gson propagate to the caller, unlike in loadCategoryTree.
        val raw = gson.fromJson(json, LayersConfigRaw::class.java)
        return LayersConfig(
            raw.width,
            raw.height,
            raw.layers.orEmpty(),
            raw.terminals.orEmpty()
        )
    }

    private fun String.requireNonEmptyPath() = require(isNotBlank()) { "path must be non-empty" }
    /**
     * Only a trailing extension is replaced: "img/cat.png" becomes "img/cat.enc" and "x.enc" stays
     * unchanged. "img.v2/cat" becomes "img.v2/cat.enc", because the slash stops the match.
     */
    private fun String.toEncryptedName(): String {
        if (endsWith(".enc")) return this
        val regex = Regex("""\.[a-zA-Z0-9]+$""")
        return if (regex.containsMatchIn(this)) replace(regex, ".enc") else "$this.enc"
    }
}
