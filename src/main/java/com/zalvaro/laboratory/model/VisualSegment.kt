/*
 * Links two layer indices; wave is nullable, so it has three states, with null as the default.
 */
package com.zalvaro.laboratory.model

data class VisualSegment(
    val fromLayerIndex: Int = 0,
    val toLayerIndex: Int = 0,
    val wave: Boolean? = null
)
