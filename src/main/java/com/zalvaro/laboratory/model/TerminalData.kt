/*
 * Holds terminal fields as vars, so instances change in place; unit defaults to "V" and value to
 * zero.
 */
package com.zalvaro.laboratory.model

data class TerminalData(
    var localId: String = "",
    var localX: Double = 0.0,
    var localY: Double = 0.0,
    var layerIndex: Int = 0,
    var subtype: String = "",
    var value: Double = 0.0,
    var unit: String = "V"
)
