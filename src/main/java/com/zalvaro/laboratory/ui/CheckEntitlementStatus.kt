/*
 * Silently refreshes isRestricted and allowedCategoryCount from the entitlement check and logs
 * each check with the integrity monitor; an exception before the assignments leaves both fields
 * unchanged.
 */
package com.zalvaro.laboratory.ui

import locator.ServiceLocator
import com.zalvaro.laboratory.service.AccountHelper
import com.zalvaro.laboratory.service.EntitlementManager
import com.zalvaro.laboratory.service.PaymentService

internal suspend fun MainActivity.checkEntitlementStatus() {
    // 静默检测：只更新 isRestricted 与可用分类数
    try {
        val accountInfo = PaymentService.instanceLazy.value.getAccountInfo()
        val unionId = accountInfo?.unionId?.takeIf { it.isNotEmpty() }

        // 有 unionId 时先补领待领取的奖励，失败不影响后续检测
        if (unionId != null) {
            try { AccountHelper.claimPendingRewards(this@checkEntitlementStatus, unionId) } catch (_: Exception) {}
        }

        // An empty unionId is treated like null, so the anonymous id is used instead.
        val userId = unionId ?: AccountHelper.getAnonId()
        val status = EntitlementManager.checkEntitlementStatus(this@checkEntitlementStatus, userId)

        // ★ isRestricted 状态翻转时记一次失败，每次检测都记一次尝试
        val stateFlip = isRestricted != status.isRestricted
        val monitor = ServiceLocator.integrityMonitor()
        monitor.recordAttempt("entitlementState")
        if (stateFlip) monitor.recordFailure("entitlementState")

        isRestricted = status.isRestricted
        allowedCategoryCount = status.allowedCategoryCount

        // ★ 完整性降级：检测到篡改时强制受限
        if (ServiceLocator.integrityMonitor().isTampered) {
            isRestricted = true
            allowedCategoryCount = 3
        }
    } catch (_: Exception) {
    }
}
