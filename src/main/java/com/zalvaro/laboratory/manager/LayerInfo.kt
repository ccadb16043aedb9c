/*
 * Record of one named image layer with x and y offsets and an integer z value.
 */
package com.zalvaro.laboratory.manager

data class LayerInfo(
    val name: String = "",
    val image: String,
    val offsetX: Double,
    val offsetY: Double,
    val z: Int
)
