/*
 * Offers the download prompt for an available update and opens the download page with a view
 * intent; both swallow any exception, so a failed dialog or missing handler does nothing.
 */
package com.zalvaro.laboratory.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zalvaro.laboratory.service.ServiceBase

internal fun MainActivity.showUpdateDialog(latest: ServiceBase) {
    try {
        AlertDialog.Builder(this@showUpdateDialog)
            .setTitle("发现新版本")
            .setMessage("有新版本可用，是否前往下载？")
            .setPositiveButton("下载", MainDialogListener(this, 0))
            .setNegativeButton("取消", null)
            .show()
    } catch (_: Exception) {
    }
}

fun MainActivity.openDownloadPage() {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/download"))
        // NEW_TASK lets the viewer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (_: Exception) {
    }
}
