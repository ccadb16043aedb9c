package com.zalvaro.laboratory.model

/**
 * 连线起始数据
 * @property compId 元件ID
 * @property layerIdx 起点层索引
 * @property functionalLayerIdx 功能层索引
 * @property terminalType 终端类型
 * @property meterRange 仪表量程
 * @property x 起点X坐标
 * @property y 起点Y坐标
 */
data class ConnectStart(
    val compId: Int = 0,
    val layerIdx: Int = 0,
    val functionalLayerIdx: Int? = null,
    val terminalType: String? = null,
    val meterRange: Double? = null,
    val x: Double = 0.0,
    val y: Double = 0.0
)
