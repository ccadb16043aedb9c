/*
 * Removes a component by id along with its wires and cache entry, then refreshes the canvas lists
 * and redraws.
 */
package com.zalvaro.laboratory.ui

/**
 * 元件删除回调
 * 移除组件后级联删除相关导线，同时清理查找缓存
 */
class ComponentRemoveListener(private val activity: MainActivity) : (Int) -> Unit {

    override fun invoke(id: Int) {
        activity.components.removeAll { it.id == id }
        // Any wire with either end on that id is removed too, so no wire is left pointing at a
        // missing component.
        activity.wires.removeAll { w -> w.startCompId == id || w.endCompId == id }
        // 清理查找缓存中该元件的条目
        activity.lookupCache.remove(id)
        activity.canvasView.components = activity.components.toList()
        activity.canvasView.wires = activity.wires.toList()
        MainActivity.refreshCircuit(activity, activity.simTime)
    }
}
