package com.zalvaro.laboratory.service

/**
 * Receiver for the order extension functions; IdentityFile matches identity.json.
 */
object PcUnlockManager {

    /** Contents of the persisted identity file. */
    internal data class IdentityFile(
        val deviceId: String? = null,
        val orderNo: String? = null
    )

}
