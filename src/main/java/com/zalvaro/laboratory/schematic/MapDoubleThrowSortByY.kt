package com.zalvaro.laboratory.schematic

/** Double throw : 按 Y 升序 */
internal object MapDoubleThrowSortByY : (List<LayerPos>) -> List<LayerPos> {
    /**
     * sortedBy is stable and returns a new list, so equal relY keeps input order.
     */
    override fun invoke(arr: List<LayerPos>): List<LayerPos> = arr.sortedBy { it.relY }
}
