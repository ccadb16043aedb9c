package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.schematic.DefaultLists

private fun MainActivity.clearDiagramView() {
    isVisible = false

    // 清除画布视图的所有状态
    canvasHelper?.let { view ->
        view.cancelPendingDrag()
        view.dragState = null
        view.layout = null
        view.shownComponents = emptyList()
        view.shownNets = emptyList()
        view.message = null
        view.components = emptyList()
        view.nets = emptyList()
        view.pendingMessage = null
        // Advances generation and makes the new value active, e.g. 4 becomes 5 for both.
        view.activeGeneration = ++view.generation
        view.history = ArrayList()
        // -1 means the emptied history has no current entry.
        view.historyIndex = -1
        view.invalidate()
    }

    DefaultLists.items = emptyList()
    applyResponsiveLayout()
}
