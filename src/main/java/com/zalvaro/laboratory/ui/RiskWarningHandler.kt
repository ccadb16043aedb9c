/*
 * invoke posts a task for a risk level to the UI thread. showRiskWarning maps levels to warnings
 * of rising severity: a short toast for MEDIUM, a status message plus a long toast for HIGH, and a
 * status message plus a non-cancellable dialog for CRITICAL.
 */
package com.zalvaro.laboratory.ui

import androidx.appcompat.app.AlertDialog
import android.widget.Toast

/**
 * 风险等级提示回调，在 UI 线程调用 showRiskWarning
 */
class RiskWarningHandler(private val activity: MainActivity) : (String) -> Unit {

    override fun invoke(riskLevel: String) {
        // Posting makes the task run on the UI thread, whatever thread calls invoke.
        activity.runOnUiThread(HelpErrorDisplayTask(riskLevel, activity))
    }

    companion object {
        fun showRiskWarning(level: String, context: MainActivity) {
            // Matching is exact and case-sensitive, so any other string, including lowercase
            // forms, shows nothing.
            when (level) {
                "MEDIUM" -> {
                    Toast.makeText(context, "应用完整性提示：部分功能可能受限", Toast.LENGTH_SHORT).show()
                }
                "HIGH" -> {
                    context.statusMessage = "检测到应用完整性异常，部分功能可能受限"
                    Toast.makeText(context, "检测到应用完整性异常，部分功能可能受限", Toast.LENGTH_LONG).show()
                }
                "CRITICAL" -> {
                    context.statusMessage = "检测到应用完整性异常，部分功能可能受限"
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("应用完整性校验失败")
                    builder.setMessage("检测到应用已被篡改，无法继续使用")
                    // 不可取消
                    builder.setCancelable(false)
                    builder.setPositiveButton("确定", MainDialogListener(context, 1))
                    builder.show()
                }
            }
        }
    }
}
