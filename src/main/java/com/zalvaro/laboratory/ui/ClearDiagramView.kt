package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.schematic.DefaultLists
import com.zalvaro.laboratory.schematic.Net
import com.zalvaro.laboratory.schematic.TopoComp

internal fun MainActivity.clearDiagramView() {
    diagramVisible = false

    // 清除画布视图的所有状态
    diagramView?.let { view ->
        view.cancelPendingDrag()
        view.dragState = null
        view.layout = null
        view.shownComponents = emptyList<TopoComp>()
        view.shownNets = emptyList<Net>()
        view.message = null
        view.components = emptyList<TopoComp>()
        view.nets = emptyList<Net>()
        view.pendingMessage = null
        // Advances the input version and marks it applied, e.g. 4 becomes 5 for both.
        view.appliedInputVersion = ++view.inputVersion
        view.cachedWires = ArrayList<Any?>()
        // -1 means the emptied wire cache matches no layout version.
        view.wiresVersion = -1
        view.invalidate()
    }

    DefaultLists.lastTopologySnapshot = emptyList()
    applyResponsiveLayout()
}
