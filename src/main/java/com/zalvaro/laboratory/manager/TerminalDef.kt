package com.zalvaro.laboratory.manager

/**
 * 终端定义
 */
data class TerminalDef(
    val localId: String,
    val offsetX: Double,
    val offsetY: Double
)
