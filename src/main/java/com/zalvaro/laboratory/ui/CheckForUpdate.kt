package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.service.UpdateService

/**
 * Update-check errors are swallowed and never reach the caller.
 */
private suspend fun MainActivity.checkForUpdate() {
    try {
        UpdateService.check()
    } catch (_: Exception) {
    }
}
