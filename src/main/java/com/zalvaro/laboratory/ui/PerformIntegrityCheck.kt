package com.zalvaro.laboratory.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zalvaro.laboratory.security.IntegrityMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 完整性检测（异步执行，不阻塞主线程）
 */
fun MainActivity.performIntegrityCheck() {
    // 使用异步检测，完全不阻塞 UI 线程
    lifecycleScope.launch(Dispatchers.Default) {
        try {
            val status = IntegrityMonitor.getInstance().evaluate()
            val riskLevel = status.riskLevel

            // 仅在检测到严重风险时显示 Toast
            if (!status.isValid && (riskLevel == "CRITICAL" || riskLevel == "HIGH")) {
                // Only an invalid status with CRITICAL or HIGH risk sets a message. Other risk
                // levels stay silent.
                // This runs on Dispatchers.Default, so the message and its Toast are posted to the
                // UI thread together.
                runOnUiThread { statusMessage = "检测到应用完整性异常，部分功能可能受限"; StartupNavigationTask(this@performIntegrityCheck, 0).run() }
            }
        } catch (e1: Exception) { }

        // 应用签名校验
        try {
            // This still runs when evaluate() throws, because that exception is swallowed above.
            val signatureValid = IntegrityMonitor.getInstance().verifyAppSignature(this@performIntegrityCheck)
            if (!signatureValid) {
                runOnUiThread { statusMessage = "应用签名验证失败，可能已被篡改"; StartupNavigationTask(this@performIntegrityCheck, 1).run() }
            }
        } catch (e: Exception) { }
    }
}

/** The integrity result toast (StartupNavigationTask modes 0 and 1, posted to the UI thread). */
fun showIntegrityToast(activity: MainActivity) {
    Toast.makeText(activity, activity.statusMessage, Toast.LENGTH_LONG).show()
}
