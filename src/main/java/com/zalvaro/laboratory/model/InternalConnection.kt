/*
 * Links two layers by index; resistance defaults to zero, visibility stays nullable.
 */
package com.zalvaro.laboratory.model

data class InternalConnection(
    val fromLayerIndex: Int = 0,
    val toLayerIndex: Int = 0,
    val resistance: Double = 0.0,
    val visible: Boolean? = null
)
