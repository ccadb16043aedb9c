/*
 * Resolves a terminal id by finding the component's first terminal or child-terminal layer that
 * carries it, then looking up that layer's key in nodeIdMap.
 */
package com.zalvaro.laboratory.schematic

import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.solver.TermRef

/** 端子ID → node id */
internal class FindNodeByTerminalId(
    private val comp: ComponentModel,
    private val nodeIdMap: Map<String, Int>,
) : (String) -> Int? {
    override fun invoke(tid: String): Int? {
        val layer = comp.functionalLayers.firstOrNull {
            (it.funcType == LayerFuncType.TERMINAL || it.funcType == LayerFuncType.CHILD_TERMINAL)
                && it.terminalId == tid
        }

        // Yields null if no layer matches or if its key is not in the map.
        return layer?.let { nodeIdMap[TermRef(comp.id, it.layerIndex, "f").key()] }
    }
}
