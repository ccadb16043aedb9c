package com.zalvaro.laboratory.ui

import android.widget.Toast

/**
 * 风险等级提示回调，在 UI 线程调用 showRiskWarning
 */
class RiskWarningHandler(private val activity: MainActivity) : (String) -> Unit {

    override fun invoke(riskLevel: String) {
        // Toasts and dialogs must be created on the UI thread.
        activity.runOnUiThread { showRiskWarning(riskLevel, activity) }
    }

    companion object {
        fun showRiskWarning(level: String, context: MainActivity) {
            // Any other level string shows nothing; matching is exact and case-sensitive.
            when (level) {
                "MEDIUM" -> {
                    Toast.makeText(context, "应用完整性提示：部分功能可能受限", Toast.LENGTH_SHORT).show()
                }
                "HIGH" -> {
                    // HIGH and CRITICAL also set statusMessage, while MEDIUM only shows a toast.
                    context.statusMessage = "检测到应用完整性异常，部分功能可能受限"
                    Toast.makeText(context, "检测到应用完整性异常，部分功能可能受限", Toast.LENGTH_LONG).show()
                }
                "CRITICAL" -> {
                    context.statusMessage = "检测到应用完整性异常，部分功能可能受限"
                    val builder = e.m_2(context)
                    builder.c("应用完整性校验失败")
                    val params = builder.c as e.i_2
                    params.f = "检测到应用已被篡改，无法继续使用"
                    // 不可取消
                    params.k = false
                    params.g = "确定"
                    params.h = MainDialogListener(context, 1)
                    builder.e()
                }
            }
        }
    }
}
