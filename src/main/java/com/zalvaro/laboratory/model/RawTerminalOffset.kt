/*
 * Holds a pair of Double X and Y offsets, both zero by default.
 */
package com.zalvaro.laboratory.model

data class RawTerminalOffset(
    val offsetX: Double = 0.0,
    val offsetY: Double = 0.0
)
