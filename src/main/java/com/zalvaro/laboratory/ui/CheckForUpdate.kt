package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.service.UpdateService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Update-check errors are swallowed and never reach the caller. A reported update is offered in a
 * dialog on the main thread.
 */
internal suspend fun MainActivity.checkForUpdate() {
    try {
        val latest = UpdateService.check()
        if (latest != null) withContext(Dispatchers.Main) { showUpdateDialog(latest) }
    } catch (_: Exception) {
    }
}
