/*
 * Pairs a lock flag with a Long timestamp, defaulting to unlocked at zero.
 */
package com.zalvaro.laboratory.model

data class PurchaseLockData(
    val locked: Boolean = false,
    val timestamp: Long = 0L
)
