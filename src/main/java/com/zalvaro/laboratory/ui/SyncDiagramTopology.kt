/*
 * Builds a circuit graph from components and wires and compares it with the last snapshot. Only
 * when it differs is the snapshot replaced and the diagram updated on the main thread.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.schematic.DefaultLists
import com.zalvaro.laboratory.schematic.SchematicLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 同步原理图拓扑数据（节点编号 + 元器件参数）
 */
suspend fun MainActivity.syncDiagramTopology() {
    // 计算节点编号，失败时不更新
    val analysis = try {
        SchematicLayout.buildCircuitGraph(components, wires)
    } catch (e: Exception) {
        null
    }
    // A failed build or a graph with no components leaves both the snapshot and the diagram
    // unchanged.
    if (analysis == null || analysis.comps.isEmpty()) return

    // 拓扑未变化时不更新
    val oldTopo = DefaultLists.lastTopologySnapshot
    var unchanged = oldTopo.size == analysis.comps.size
    if (unchanged) {
        // associateBy keeps the last entry for each id. When the sizes are equal, any new id that
        // is missing from the old list counts as a change.
        val oldMap = oldTopo.associateBy { it.id }
        for (t in analysis.comps) {
            val old = oldMap[t.id]
            if (old == null || old.symbolType != t.symbolType ||
                old.nodeA != t.nodeA || old.nodeB != t.nodeB ||
                old.nodeC != t.nodeC || old.nodeD != t.nodeD || old.nodeE != t.nodeE ||
                old.switchState != t.switchState || old.sliderPercent != t.sliderPercent) {
                unchanged = false
                break
            }
        }
    }
    if (unchanged) return

    // The snapshot is stored before the UI call, so this topology is skipped next time even if
    // diagramView is null.
    DefaultLists.lastTopologySnapshot = analysis.comps
    withContext(Dispatchers.Main) {
        diagramView?.setCircuit(analysis.comps, analysis.nets, analysis.message)
    }
}
