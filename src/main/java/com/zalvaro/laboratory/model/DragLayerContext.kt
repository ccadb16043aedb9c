package com.zalvaro.laboratory.model

/**
 * 拖拽上下文
 * @property compId 元件ID
 * @property layerIndex 层索引
 * @property startX 拖拽起始X
 * @property startY 拖拽起始Y
 * @property percent0 拖拽开始时的百分比
 * @property isKnob 是否为旋钮
 * @property lastAngle 拖拽过程中的角度记录
 * @property knobCenterX 旋钮中心X
 * @property knobCenterY 旋钮中心Y
 * @property startKnobAngle 旋钮上次触摸角度
 * @property startT 初始t值
 */
data class DragLayerContext(
    val compId: Int = 0,
    val layerIndex: Int = 0,
    val startX: Double = 0.0,
    val startY: Double = 0.0,
    val percent0: Double = 0.0,
    val isKnob: Boolean = false,
    val lastAngle: Double = 0.0,
    val knobCenterX: Double? = null,
    val knobCenterY: Double? = null,
    val startKnobAngle: Double? = null,
    val startT: Double? = null
)
