/*
 * Creates a PC unlock payment order on the IO dispatcher. It builds an order number, posts it with
 * the device identity to /api/create-order, and returns the payment code URL. On success the order
 * number is written into the cached identity and persisted to identity.json, which is what later
 * key fetches read. Every failure is raised as a RuntimeException, carrying the server's message
 * when one exists.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("TooGenericExceptionThrown")
suspend fun PcUnlockManager.createOrder(context: Context): PcOrder = withContext(Dispatchers.IO) {
    val id = PcUnlockManager.getOrCreateIdentity(context) ?: throw RuntimeException("无法初始化设备身份")
    // yyyyMMddHHmmss yields 14 digits and randomHex(3) adds 6 hex characters, uppercased here, so
    // every order number is 22 characters starting with PC.
    val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
    val rand = PcUnlockManager.randomHex(3).uppercase(Locale.US)
    val orderNo = "PC$timestamp$rand"

    val bodyMap = mapOf(
        "out_trade_no" to orderNo,
        "product_id" to "pc_unlock_365",
        "accountId" to id.deviceId,
        "publicKey" to id.publicKeyBase64,
        "description" to "电学仿真实验室PC版解锁(365天)"
    )

    val res = PcUnlockManager.httpJsonRequest("POST", "/api/create-order", bodyMap)
    val resBody = res.body
    if (res.status == 200 && resBody != null && resBody["code"] == "SUCCESS") {
        val codeUrl = (resBody["data"] as? Map<*, *>)?.get("code_url") as? String
        if (codeUrl.isNullOrBlank()) {
            throw RuntimeException("创建订单失败：未获取到支付二维码")
        }

        with(PcUnlockManager) {
            // The order number is set under identityLock, but the file is written after the lock
            // is released. With no cached identity nothing is updated or saved.
            synchronized(identityLock) { cachedIdentity?.also { it.orderNo = orderNo } }?.let {
                try {
                    val dir = File(context.filesDir, "LaboratoryPC")
                    if (!dir.exists()) {
                        @Suppress("SwallowedException", "TooGenericExceptionCaught")
                        try {
                            dir.mkdirs()
                        } catch (_: Exception) {
                        }
                    }
                    val f = File(dir, "identity.json")
                    // Only deviceId and orderNo are stored; the public key is read again from the
                    // Keystore whenever the identity is rebuilt.
                    f.writeText(
                        gson.toJson(PcUnlockManager.IdentityFile(deviceId = it.deviceId, orderNo = orderNo))
                    )
                } catch (_: Exception) {
                    // Ignored: file save is best-effort, in-memory cache is already set
                }
            }
        }

        PcOrder(orderNo, codeUrl)
    } else {
        // A non-200 status, a blank or non-JSON body, or any code other than SUCCESS ends here. A
        // network error arrives as status 0 with no body and gets the generic message.
        val msg = resBody?.get("message") as? String
        throw RuntimeException(
            if (!msg.isNullOrBlank()) "创建订单失败：${msg.trim()}" else "创建订单失败（服务器无响应）"
        )
    }
}
