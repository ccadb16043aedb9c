/*
 * Mutable record of a wire joining two components by id and layer, with its point path, current
 * and forward flag.
 */
package com.zalvaro.laboratory.model

data class WireData(
    var id: Int = 0,
    var startCompId: Int = 0,
    var startLayer: Int = 0,
    var endCompId: Int = 0,
    var endLayer: Int = 0,
    var points: MutableList<Point> = ArrayList(),
    var current: Double = 0.0,
    var forward: Boolean = true,
    var startFunctionalLayer: Int = -1,
    var endFunctionalLayer: Int = -1
)
