/*
 * Appends a component, hands the canvas view fresh copies of both the component and wire lists,
 * then redraws at the current simulation time.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.model.ComponentModel

/**
 * 元件添加回调
 */
class ComponentAddListener(private val activity: MainActivity) : (ComponentModel) -> Unit {

    override fun invoke(comp: ComponentModel) {
        activity.components.add(comp)
        activity.canvasView.components = activity.components.toList()
        activity.canvasView.wires = activity.wires.toList()
        MainActivity.refreshCircuit(activity, activity.simTime)
    }
}
