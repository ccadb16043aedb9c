/*
 * Returns the positions with the lowest and highest relX in a group, or null when the group has
 * fewer than two entries.
 */
package com.zalvaro.laboratory.schematic

/** 从同一组中选最左、最右各一个 */
internal object PickLeftRight : (List<LayerPos>) -> Pair<LayerPos, LayerPos>? {
    override fun invoke(group: List<LayerPos>): Pair<LayerPos, LayerPos>? {
        if (group.size < 2) return null
        val sorted = group.sortedBy { it.relX }
        return sorted.first() to sorted.last()
    }
}
