package com.zalvaro.laboratory.model

/**
 * 已绑定的华为账户信息
 */
data class BoundAccount(
    val huaweiAccountId: String = "",
    val accountName: String = "",
    val boundAt: Long = 0L
)
