/*
 * Returns a new list sorted by ascending relY; entries with equal relY keep their input order.
 */
package com.zalvaro.laboratory.schematic

/** 按 Y 升序 */
internal object MapByPositionSortByY : (List<LayerPos>) -> List<LayerPos> {
    override fun invoke(arr: List<LayerPos>): List<LayerPos> {
        return arr.sortedBy { it.relY }
    }
}
