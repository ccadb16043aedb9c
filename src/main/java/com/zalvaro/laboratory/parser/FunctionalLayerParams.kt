/*
 * Holds the optional values parsed from a layer name; parseLayerName fills only the fields its
 * pattern captures and leaves the rest null.
 */
package com.zalvaro.laboratory.parser

data class FunctionalLayerParams(
    var toggleGroup: Int? = null,
    var ccwMaxAngle: Int? = null,
    var cwMaxAngle: Int? = null,
    var stepAngle: Int? = null,
    var maxAccumAngle: Int? = null,
    var dragType: String? = null,
    var x1: Int? = null,
    var y1: Int? = null,
    var x2: Int? = null,
    var y2: Int? = null,
    var value: Double? = null,
    var fixedVoltage: Double? = null,
    var childNumber: Int? = null,
)
