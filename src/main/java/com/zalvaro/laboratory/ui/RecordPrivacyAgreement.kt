/*
 * Stores privacy consent as a private boolean preference when the agree callback fires, ignoring
 * write errors.
 */
package com.zalvaro.laboratory.ui

private fun MainActivity.recordPrivacyAgreement() {
    try {
        getSharedPreferences("privacy", android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean("agreed", true)
            .apply()
    } catch (_: Exception) {
    }
}

/** The consent dialog's agree callback. */
fun privacyAcceptListener(activity: MainActivity): () -> Unit = { activity.recordPrivacyAgreement() }
