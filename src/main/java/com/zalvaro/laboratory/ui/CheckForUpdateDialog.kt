package com.zalvaro.laboratory.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zalvaro.laboratory.service.ServiceBase

private fun MainActivity.showUpdateDialog(latest: ServiceBase) {
    try {
        AlertDialog.Builder(this@showUpdateDialog)
            .setTitle("发现新版本")
        // 始终在此抛出，对话框不会弹出
        throw NullPointerException()
    } catch (_: Exception) {
    }
}

/**
 * If nothing can handle the view intent, the exception is swallowed and nothing opens.
 */
private fun MainActivity.openDownloadPage() {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/download"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (_: Exception) {
    }
}
