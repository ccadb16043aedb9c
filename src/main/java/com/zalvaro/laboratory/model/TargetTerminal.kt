/*
 * Records a component id, its layer indices, a functional flag and a default-constructed Point.
 */
package com.zalvaro.laboratory.model

data class TargetTerminal(
    val compId: Int = 0,
    val layerIdx: Int = 0,
    val functionalLayerIdx: Int = 0,
    val isFunctional: Boolean = false,
    val point: Point = Point(),
)
