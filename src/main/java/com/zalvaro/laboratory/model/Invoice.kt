/*
 * Records one invoice; amount stays text and every field defaults empty.
 */
package com.zalvaro.laboratory.model

data class Invoice(
    val invoiceId: String = "",
    val orderId: String = "",
    val purchaseToken: String = "",
    val productId: String = "",
    val amount: String = "",
    val purchaseTime: Long = 0L,
    val status: String = ""
)
