package com.zalvaro.laboratory.ui

import com.zalvaro.laboratory.service.PaymentService

/**
 * 启动时的授权检查
 */
fun MainActivity.startupEntitlement() {
    // If initialize() throws, checkEntitlementStatus() is skipped without any notice.
    try {
        // 初始化支付服务
        PaymentService.instance.initialize(this)

        // 异步检查权益状态
        checkEntitlementStatus()
    } catch (e: Exception) { }
}
