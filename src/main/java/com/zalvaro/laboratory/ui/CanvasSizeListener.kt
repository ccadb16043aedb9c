/*
 * Stores a new canvas size on the activity, repositions noScale components for it, then redraws.
 */
package com.zalvaro.laboratory.ui

/**
 * 画布视口尺寸变化回调
 * 调用 adjustToCanvas 按新尺寸重新计算 noScale 元件的 X/Y，然后重绘。
 */
class CanvasSizeListener(private val activity: MainActivity) : (Float, Float) -> Unit {

    override fun invoke(w: Float, h: Float) {
        // Zero or negative sizes are ignored, so the stored dimensions never become non-positive.
        if (w <= 0f || h <= 0f) return
        // 尺寸变化不足 1 像素则跳过
        if (kotlin.math.abs(activity.canvasWidth - w.toDouble()) < 1.0 &&
            kotlin.math.abs(activity.canvasHeight - h.toDouble()) < 1.0) return
        // Reached only when a dimension moved by at least 1 px: 800x600 to 801x600 proceeds,
        // 800x600 to 800.4x600.5 does not.
        activity.canvasWidth = w.toDouble()
        activity.canvasHeight = h.toDouble()
        // 所有标记为 noScale 的元件按新画布尺寸重算 X/Y
        activity.components.forEach {
            if (it.isNoScale) it.adjustToCanvas(activity.canvasWidth, activity.canvasHeight)
        }
        // 触发重绘
        MainActivity.refreshCircuit(activity, activity.simTime)
    }
}
