/*
 * Deletes the wires matching an id, hands the canvas view a fresh copy of the list, and redraws.
 */
package com.zalvaro.laboratory.ui

/**
 * 导线删除回调
 */
class WireRemoveListener(private val activity: MainActivity) : (Int) -> Unit {

    override fun invoke(id: Int) {
        activity.wires.removeAll { it.id == id }
        activity.canvasView.wires = activity.wires.toList()
        MainActivity.refreshCircuit(activity, activity.simTime)
    }
}
