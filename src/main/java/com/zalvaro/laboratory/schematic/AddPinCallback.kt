/*
 * Builds nets by appending a pin for this component to the list keyed by terminal index.
 */
package com.zalvaro.laboratory.schematic

/** 组件端子 → 分配到的网络 */
internal class AddPinCallback(
    private val netMap: LinkedHashMap<Int, MutableList<Pin>>,
    private val tc: TopoComp,
) : (Int, String) -> Unit {
    override fun invoke(terminalIndex: Int, label: String) {
        // Negative indices are dropped and add no pin.
        if (terminalIndex >= 0) {
            netMap.getOrPut(terminalIndex) { mutableListOf() }
                .add(Pin(tc.id, terminalIndex, label))
        }
    }
}
