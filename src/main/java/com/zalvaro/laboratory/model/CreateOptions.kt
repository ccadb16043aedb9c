/*
 * Optional creation settings; every field defaults to null, so callers set only what they need.
 */
package com.zalvaro.laboratory.model

data class CreateOptions(
    val density: Double? = null,
    val isNoScale: Boolean? = null,
    val canvasWidth: Double? = null,
    val canvasHeight: Double? = null
)
