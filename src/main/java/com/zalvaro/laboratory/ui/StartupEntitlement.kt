/*
 * Initializes the payment service and then launches the entitlement check in lifecycleScope. Only
 * errors thrown while initializing or launching are ignored here, not errors inside the launched
 * check.
 */
package com.zalvaro.laboratory.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.zalvaro.laboratory.service.PaymentService

/**
 * 启动时的授权检查
 */
fun MainActivity.startupEntitlement() {
    try {
        // 初始化支付服务
        PaymentService.instance.initialize(this)

        // 异步检查权益状态
        lifecycleScope.launch { checkEntitlementStatus() }
    } catch (e: Exception) { }
}
