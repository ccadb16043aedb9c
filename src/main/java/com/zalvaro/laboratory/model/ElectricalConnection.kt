/*
 * Links two layers by index; a null resistance means no value was given.
 */
package com.zalvaro.laboratory.model

data class ElectricalConnection(
    val fromLayerIndex: Int = 0,
    val toLayerIndex: Int = 0,
    val resistance: Double? = null
)
