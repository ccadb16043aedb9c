/*
 * Unbinds the account on the IO dispatcher and reports the result in a toast; the launcher runs it
 * in the activity's lifecycle scope, so it is cancelled when the activity is destroyed.
 */
package com.zalvaro.laboratory.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import android.widget.Toast
import com.zalvaro.laboratory.service.HuaweiAccountService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.confirmAccountDeletion() {
    val success = try {
        withContext(Dispatchers.IO) { HuaweiAccountService.instanceLazy.value.unbindAccount(this@confirmAccountDeletion) }
    } catch (_: Exception) { false }
    if (success) {
        Toast.makeText(this@confirmAccountDeletion, "账号已注销，本地数据已清除", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this@confirmAccountDeletion, "账号注销失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}

/** Starts the deletion from the confirm dialog's Java listener. */
fun MainActivity.launchConfirmAccountDeletion() {
    lifecycleScope.launch { confirmAccountDeletion() }
}
