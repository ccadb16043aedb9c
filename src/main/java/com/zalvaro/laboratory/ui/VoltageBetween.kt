package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.solver.TermRef

/**
 * Returns the voltage of fl1's terminal minus fl2's on one component, from a solved snapshot.
 */
private fun voltageBetween(
    snap: com.zalvaro.laboratory.model.CircuitSnapshot,
    comp: com.zalvaro.laboratory.model.ComponentModel,
    fl1: FunctionalLayer,
    fl2: FunctionalLayer
): Double {
    val n1 = snap.terminalNodeMap[TermRef(comp.id, fl1.layerIndex, "f").key()]
    val n2 = snap.terminalNodeMap[TermRef(comp.id, fl2.layerIndex, "f").key()]
    // A missing terminal gives 0.0; a node without a voltage counts as 0, so 5.0 against it gives
    // 5.0.
    if (n1 == null || n2 == null) return 0.0
    val v1 = snap.nodeVoltages["node_$n1"] ?: 0.0
    val v2 = snap.nodeVoltages["node_$n2"] ?: 0.0
    return v1 - v2
}
