package com.zalvaro.laboratory.model

/**
 * 支路信息
 * @property current 支路电流值
 * @property refP1 参考点1
 * @property refP2 参考点2
 */
data class BranchInfo(
    val current: Double,
    val refP1: Pair<Int, Int>,
    val refP2: Pair<Int, Int>
)
