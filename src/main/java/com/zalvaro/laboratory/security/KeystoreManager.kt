/*
 * Keeps two RSA 2048 key pairs in the Android Keystore, one for encryption under app_rsa_key and
 * one for signing under app_rsa_sign_key, and offers decryption, signing and public-key export
 * built on them. The single shared instance opens the keystore when it is constructed.
 * ensureKeyPairs must run before decryptRsa or signSha256, because both assume their alias exists;
 * the public-key lookups return null or an empty string instead. Private keys are only passed to
 * Cipher and Signature objects. A static helper separately hashes the app's signing certificate.
 */
package com.zalvaro.laboratory.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import java.security.cert.Certificate
import javax.crypto.Cipher

/**
 * 基于 AndroidKeyStore 的加解密 + 签名管理。
 *
 * - RSA 2048 加密密钥对
 * - RSA 2048 签名密钥：私钥永不出 Keystore
 */
class KeystoreManager {



    companion object {

        /**
         * Built on first access; Kotlin's lazy is synchronized by default, so concurrent first
         * callers get one instance. The JVM getter of this property is named getInstance, which is
         * why the function below is given a different JVM name.
         */
        val instance: KeystoreManager by lazy(KeystoreManagerFactory)

        /** The same singleton, for callers that ask for it as a function. */
        @JvmName("instance")
        fun getInstance(): KeystoreManager = instance

        /**
         * 获取应用签名证书的 SHA-256 指纹（Android 9+ 走 SigningInfo）
         */
        @JvmStatic
        fun getAppSigningCertSha256(context: Context): String {
            // Any exception ends in an empty string, and so does an empty signer list, so callers
            // cannot tell these cases apart.
            try {
                val pm = context.packageManager
                val pkg = context.packageName
                // On API 28 and later, a package with several signers uses its current APK signers
                // and otherwise its certificate history; in every case only the first array entry
                // is hashed.
                val signers: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                    if (info != null && info.hasMultipleSigners()) info.apkContentsSigners
                    else (info?.signingCertificateHistory ?: arrayOf())
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: arrayOf()
                }
                if (signers.isEmpty()) return ""
                // Hashes the certificate's encoded bytes to 32 bytes, then joins each byte as
                // rendered by CertHexFormatter, with no separator.
                val digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
                return digest.joinToString(separator = "", transform = CertHexFormatter)
            } catch (_: Exception) {
                return ""
            }
        }
    }

    /**
     * load(null) initializes the AndroidKeyStore instance; without it, every later keystore call
     * would throw KeyStoreException.
     */
    private val keyStore: KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }

    /**
     * Set only by ensureKeyPairs and never reset; it can be read from outside but written only
     * here.
     */
    var keysReady = false
        private set

    fun isKeysReady(): Boolean = keysReady

    /**
     * 确保密钥对已创建。
     *
     * 加密密钥：RSA 2048，SHA-256
     * 签名密钥：RSA 2048，SHA-256，PKCS1 签名填充（私钥永不出 Keystore）
     */
    fun ensureKeyPairs() {
        // Generating a key under an existing alias would replace the stored pair, so this check
        // keeps existing keys, and the data encrypted to them, across repeated calls.
        if (!keyStore.containsAlias("app_rsa_key")) {
            val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                "app_rsa_key",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build()
            kpg.initialize(spec)
            kpg.generateKeyPair()
        }
        // Set as soon as the encryption alias exists, before the signing alias is checked.
        keysReady = true

        // 签名密钥：RSA 2048，私钥永不出 Keystore
        if (!keyStore.containsAlias("app_rsa_sign_key")) {
            val kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                "app_rsa_sign_key",
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build()
            kpg.initialize(spec)
            kpg.generateKeyPair()
        }
    }

    /**
     * Requires app_rsa_key, and a missing entry makes the cast fail. The transformation must match
     * the PKCS1 padding the key was generated with; a 2048-bit key decrypts one 256-byte block.
     */
    fun decryptRsa(cipherBytes: ByteArray): ByteArray {
        val entry = keyStore.getEntry("app_rsa_key", null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, entry.privateKey)
        return cipher.doFinal(cipherBytes)
    }

    fun getPublicKeyBase64(alias: String): String? {
        return try {
            // This return exits the function directly; any keystore error also yields null.
            if (!keyStore.containsAlias(alias)) return null
            val cert: Certificate = keyStore.getCertificate(alias)
            // Exports the encoded public key as Base64 on a single line.
            Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 返回公钥 DER 的 SHA-256 指纹（Base64），失败返回空串。
     */
    fun getPublicKeyFingerprint(): String {
        return try {
            // Always fingerprints the encryption key. If the alias is absent, the null certificate
            // throws, and the catch returns an empty string.
            val pub = keyStore.getCertificate("app_rsa_key").publicKey
            val sha256 = MessageDigest.getInstance("SHA-256").digest(pub.encoded)
            // The 32-byte digest encodes to 44 Base64 characters, ending in one padding character.
            Base64.encodeToString(sha256, Base64.NO_WRAP)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * RSA-SHA256 签名。
     * 私钥来自 AndroidKeyStore，永不出 Keystore。
     * @param data 待签名数据
     * @return 签名字节
     */
    @Throws(
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableEntryException::class,
    )
    /**
     * Requires app_rsa_sign_key from ensureKeyPairs. A 2048-bit key yields a 256-byte signature
     * that can be checked with getPublicKeyBase64("app_rsa_sign_key").
     */
    fun signSha256(data: ByteArray): ByteArray {
        val entry = keyStore.getEntry("app_rsa_sign_key", null) as KeyStore.PrivateKeyEntry
        val sig = java.security.Signature.getInstance("SHA256withRSA")
        sig.initSign(entry.privateKey)
        sig.update(data)
        return sig.sign()
    }
}
