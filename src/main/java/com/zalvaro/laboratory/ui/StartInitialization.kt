/*
 * Runs the startup steps one after another: sound, key pairs, secure storage, signature check,
 * resource loader, then config. Any exception outside the secure-storage step stops the sequence
 * and replaces the skeleton with the error overlay.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.security.IntegrityMonitor
import com.zalvaro.laboratory.security.KeystoreManager
import com.zalvaro.laboratory.security.SecureStorageManager

/**
 * 启动初始化流程（顺序执行）
 */
suspend fun MainActivity.startInitialization() {
    try {
        // 音频管理器初始化
        soundManager.initAsync(this)

        // Keystore 初始化
        KeystoreManager.getInstance().ensureKeyPairs()

        val integrityMonitor = IntegrityMonitor.getInstance()

        // 安全存储初始化（失败时忽略）
        try {
            val secureStorage = SecureStorageManager.getInstance()
            secureStorage.appContext = applicationContext
            // A failure in this block is swallowed, so the signature check and later steps still
            // run.
            secureStorage.initialize()
        } catch (e: Exception) { }

        // 应用签名校验
        integrityMonitor.verifyAppSignature(this@startInitialization)

        // ResourceLoader 初始化
        ResourceLoader.init(this)

        // 初始化配置
        initConfig()

        // 初始化完成，隐藏骨架屏
        skeletonOverlay.visibility = android.view.View.GONE
    } catch (e: Exception) {
        skeletonOverlay.visibility = android.view.View.GONE
        // Shows the exception's message, or a fixed fallback text when the message is null.
        tvInitError.text = e.message ?: "初始化失败，请重启应用"
        initErrorOverlay.visibility = android.view.View.VISIBLE
    }
}
