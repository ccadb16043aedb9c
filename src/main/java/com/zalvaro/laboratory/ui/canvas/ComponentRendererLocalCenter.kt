/*
 * Returns a lambda that maps a layer index to that layer's centre: its offset plus half its size
 * scaled by fx and fy, plus the scaled drag offset for CHILD_TERMINAL layers. Out-of-range indices
 * give the origin.
 */
package com.zalvaro.laboratory.ui.canvas

import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.Point
import com.zalvaro.laboratory.parser.LayerFuncType

internal fun localCenterOf(comp: ComponentModel, fx: Double, fy: Double): (Int) -> Point = { ri ->
    if (ri >= 0 && ri < comp.layerOffsets.size) {
        val layer = comp.functionalLayers[ri]
        val offset = comp.layerOffsets[ri]
        val imgSize = comp.layerImageSizes[ri]
        var x = offset[0]
        var y = offset[1]
        // Rounds before halving, e.g. 15 at fx 1.5 gives 22 and a half-width of 11.
        val w = Math.rint(imgSize[0] * fx)
        val h = Math.rint(imgSize[1] * fy)
        if (layer.funcType == LayerFuncType.CHILD_TERMINAL) {
            val dragOffset = comp.dragOffsetDesign
            x += dragOffset.dx * fx
            y += dragOffset.dy * fy
        }
        Point(x + w / 2.0, y + h / 2.0)
    } else {
        Point(0.0, 0.0)
    }
}
