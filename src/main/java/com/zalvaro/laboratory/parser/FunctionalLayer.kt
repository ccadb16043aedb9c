/*
 * Holds a layer's index, original name and function type, plus optional settings that stay null
 * unless set.
 */
package com.zalvaro.laboratory.parser

/**
 * Every property is a var and feeds the generated equals and hashCode, so mutating a stored
 * instance changes its hash; copy is shallow and shares the same params object.
 */
data class FunctionalLayer(
    var layerIndex: Int,
    var originalName: String,
    var funcType: LayerFuncType,
    var params: FunctionalLayerParams = FunctionalLayerParams(),

    var terminalId: String? = null,
    var terminalType: TerminalType? = null,
    var meterRange: Double? = null,
    var stepAngle: Int? = null,
    var maxAccumAngle: Int? = null,
    var currentAngle: Double? = null,
    var dragLine: DragLine? = null,
    var percent: Double? = null,
    var toggleGroup: Int? = null,
    var isDefaultVisible: Boolean? = null,

    var ccwMaxAngle: Int? = null,
    var cwMaxAngle: Int? = null,
    var currentAutoAngle: Double? = null,
    var basePercent: Double? = null,

    var childNumber: Int? = null,
    var connectable: Boolean? = null,

    var dragType: String? = null,
    var z: Int? = null,
    var numdResistance: Double? = null
)
