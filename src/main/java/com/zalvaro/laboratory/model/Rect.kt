/*
 * Holds four Double edge values, all zero by default, so the default Rect has no size.
 */
package com.zalvaro.laboratory.model

data class Rect(
    val left: Double = 0.0,
    val top: Double = 0.0,
    val right: Double = 0.0,
    val bottom: Double = 0.0
)
