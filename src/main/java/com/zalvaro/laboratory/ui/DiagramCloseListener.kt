/*
 * A no-argument callback object whose only action is the activity's clearDiagramView.
 */
package com.zalvaro.laboratory.ui

/**
 * 原理图关闭按钮：关闭并清空原理图
 */
class DiagramCloseListener(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.clearDiagramView()
    }
}
