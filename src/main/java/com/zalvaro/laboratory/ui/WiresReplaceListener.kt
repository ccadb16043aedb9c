/*
 * Replaces the contents of the activity's wire list with the new wires and redraws; the canvas
 * view's wire list is not reassigned here.
 */
package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.model.WireData

/**
 * 导线替换回调：用新的导线列表整体替换当前导线
 */
class WiresReplaceListener(private val activity: MainActivity) : (List<WireData>) -> Unit {

    override fun invoke(newWires: List<WireData>) {
        activity.wires.clear()
        activity.wires.addAll(newWires)
        MainActivity.refreshCircuit(activity, activity.simTime)
    }
}
