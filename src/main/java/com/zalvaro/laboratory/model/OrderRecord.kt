/*
 * Records one order by token and product; the nullable fields hold optional raw data and account
 * details.
 */
package com.zalvaro.laboratory.model

data class OrderRecord(
    val purchaseToken: String = "",
    val productId: String = "",
    val productType: String = "",
    val status: String = "",
    val timestamp: Long = 0L,
    val purchaseData: String? = null,
    val huaweiAccountId: String? = null,
    val accountName: String? = null
)
