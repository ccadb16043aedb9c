/*
 * This is the same refresh with a fallback redraw as refreshCircuit, but refreshing is cleared
 * afterwards. launchRefreshCircuitGuarded starts it in lifecycleScope for callers that cannot
 * suspend.
 */
package com.zalvaro.laboratory.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 刷新电路显示，结束后（无论成功与否）重置 refreshing。
 */
suspend fun MainActivity.refreshCircuitGuarded(time: Double) {
    try {
        try {
            doRefreshCircuit(time)
        } catch (e: Exception) {
            // 出错时仍用最新的元器件数据刷新画布
            canvasView.components = components.toList()
            canvasView.wires = wires.toList()
            canvasView.invalidate()
        }
    } finally {
        // This finally block runs even if the fallback redraw throws too, so the flag is still
        // reset.
        this@refreshCircuitGuarded.refreshing = false
    }
}

/** Starts the guarded refresh from Java (the 200 ms solve tick). */
fun MainActivity.launchRefreshCircuitGuarded(time: Double) {
    lifecycleScope.launch { refreshCircuitGuarded(time) }
}
