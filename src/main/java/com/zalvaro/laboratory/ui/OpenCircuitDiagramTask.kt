/*
 * Analyses the current components and wires into a topology graph and shows it in a diagram
 * overlay, or toasts an error. The analysis runs in the caller's coroutine context, and only the
 * UI work switches to Dispatchers.Main. The diagram view is created on first success and reused
 * afterwards, with its close button wired to DiagramCloseListener.
 */
package com.zalvaro.laboratory.ui

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.zalvaro.laboratory.schematic.DefaultLists
import com.zalvaro.laboratory.schematic.SchematicLayout
import com.zalvaro.laboratory.ui.canvas.CircuitDiagramView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打开电路分析图
 */
class OpenCircuitDiagramTask(private val activity: MainActivity) {

    suspend fun run() {
        // Any exception from the analysis becomes null, which leads to the error toast.
        val analysis = try {
            SchematicLayout.buildCircuitGraph(activity.components, activity.wires)
        } catch (e: Exception) { null }
        withContext(Dispatchers.Main) {
            // An analysis that finds no components is treated as a failure as well.
            if (analysis != null && analysis.comps.isNotEmpty()) {
                DefaultLists.lastTopologySnapshot = analysis.comps
                activity.diagramVisible = true
                activity.panelOpen = false
                if (activity.diagramView == null) {
                    activity.diagramView = CircuitDiagramView(activity).also {
                        it.onCloseClicked = DiagramCloseListener(activity)
                    }
                    val container = activity.diagramContainer
                    // Existing children are cleared so the diagram view is the container's only
                    // child.
                    container.removeAllViews()
                    activity.diagramContainer.addView(activity.diagramView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                }
                activity.diagramView?.setCircuit(analysis.comps, analysis.nets, analysis.message)
                activity.applyResponsiveLayout()
            } else {
                Toast.makeText(activity, "无法分析当前电路", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
