/*
 * Caches an entitlement result; a default instance reads as invalid and restricted.
 */
package com.zalvaro.laboratory.model

data class EntitlementCache(
    val isValid: Boolean = false,
    val expireTime: String = "",
    val accountId: String? = null,
    val isRestricted: Boolean = true,
    val allowedCategoryCount: Int = 0,
    val cachedAt: Long = 0L
)
