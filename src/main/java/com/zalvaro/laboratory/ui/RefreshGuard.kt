package com.zalvaro.laboratory.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 刷新回调：未在刷新中时置位标志，并在协程中异步重绘
 */
class RefreshGuard(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        val time = activity.simTime
        if (!activity.refreshing) {
            // Set before launching, so repeat calls launch nothing until refreshing is false
            // again.
            activity.refreshing = true
            activity.lifecycleScope.launch {
                activity.refreshCircuitGuarded(time)
            }
        }
    }
}
