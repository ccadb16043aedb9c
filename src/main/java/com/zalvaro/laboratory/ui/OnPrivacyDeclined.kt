package com.zalvaro.laboratory.ui

/**
 * Only finishes this activity; no privacy flag is written.
 */
private fun MainActivity.onPrivacyDeclined() {
    // 拒绝 -> 退出应用
    finish()
}

/** The consent dialog's decline callback. */
fun privacyRejectListener(activity: MainActivity): () -> Unit = { activity.onPrivacyDeclined() }
