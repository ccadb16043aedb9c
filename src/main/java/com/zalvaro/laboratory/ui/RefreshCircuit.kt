/*
 * Redraws the circuit through doRefreshCircuit, and if that throws, the canvas still gets copies
 * of the current components and wires.
 */
package com.zalvaro.laboratory.ui

/**
 * 刷新电路显示
 */
suspend fun MainActivity.refreshCircuit(time: Double) {
    try {
        doRefreshCircuit(time)
    } catch (e: Exception) {
        // 出错时仍用最新的元器件数据刷新画布
        canvasView.components = components.toList()
        canvasView.wires = wires.toList()
        canvasView.invalidate()
    }
}
