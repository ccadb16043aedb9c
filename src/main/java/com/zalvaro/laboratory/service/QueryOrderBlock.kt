/*
 * Asks /api/query-order for the trade state of one order number on the IO dispatcher. It returns
 * data.trade_state when the reply is 200 with code SUCCESS, and null for any other reply, a
 * network failure or a missing field.
 */
package com.zalvaro.laboratory.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PcUnlockManager.queryOrder(orderNo: String): String? = withContext(Dispatchers.IO) {
    val params = mapOf(Pair("out_trade_no", orderNo))
    
    val res = PcUnlockManager.httpJsonRequest("GET", "/api/query-order", params)
    val resBody = res.body
    if (res.status == 200 && resBody != null && resBody["code"] == "SUCCESS") {
        val tradeState = (resBody["data"] as? Map<*, *>)?.get("trade_state") as? String
        tradeState
    } else {
        null
    }
}
