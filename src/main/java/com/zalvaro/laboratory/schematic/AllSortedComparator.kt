/*
 * Orders layer positions by ascending X, and falls back to ascending Y when the X values differ by
 * at most 1.0.
 */
package com.zalvaro.laboratory.schematic

import kotlin.math.abs

/** AllSorted：先按 relX，再按 relY（X 接近时） */
internal object AllSortedComparator : (LayerPos, LayerPos) -> Int {
    override fun invoke(a: LayerPos, b: LayerPos): Int {
        val dx = a.relX - b.relX
        return if (abs(dx) > 1.0) dx.compareTo(0.0)
        else (a.relY - b.relY).compareTo(0.0)
    }
}
