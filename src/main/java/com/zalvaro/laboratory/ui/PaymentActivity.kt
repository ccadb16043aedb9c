/*
 * Shows the unlock payment screen and drives a coroutine chain that first checks whether the user
 * is already entitled, both on the server and on the device. If neither check passes, it creates
 * an order, draws the order's codeUrl as a QR bitmap, and polls the order state. Once payment
 * succeeds, it refreshes the device entitlement and retries until that works. Each stage launches
 * the next one and stores it in currentJob, so onDestroy cancels whichever stage is running. Every
 * stage checks isDestroyed after each suspension before it touches any view.
 */
package com.zalvaro.laboratory.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.HostActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.service.AccountHelper
import com.zalvaro.laboratory.service.EntitlementManager
import com.zalvaro.laboratory.service.HuaweiAccountService
import com.zalvaro.laboratory.service.PcUnlockManager
import com.zalvaro.laboratory.service.createOrder
import com.zalvaro.laboratory.service.queryOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PaymentActivity : HostActivity() {
    companion object {
        /**
         * At 3 s per poll and 120 polls, waiting for payment gives up after roughly six minutes,
         * plus the time each query takes.
         */
        private val POLL_INTERVAL_MS = 3000.toDuration(DurationUnit.MILLISECONDS)
        private val FINISH_DELAY_MS = 600.toDuration(DurationUnit.MILLISECONDS)
        private val RETRY_DELAY_MS = 3000.toDuration(DurationUnit.MILLISECONDS)
    }

    private lateinit var tvStatus: TextView
    private lateinit var ivQrCode: ImageView
    private lateinit var progress: ProgressBar
    private lateinit var tvQrHint: TextView
    @JvmField var isDestroyed = false
    /**
     * Holds only the most recently launched stage, because each stage overwrites it just before it
     * returns.
     */
    @JvmField var currentJob: Job? = null

    private fun setStatus(text: String) {
        tvStatus.text = text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_activity)

        tvStatus = findViewById(R.id.payment_status_text)
        ivQrCode = findViewById(R.id.payment_qr_image)
        progress = findViewById(R.id.payment_progress)
        tvQrHint = findViewById(R.id.payment_qr_hint)

        // Finishing here sets no result, so the caller gets the default cancelled result.
        findViewById<Button>(R.id.payment_cancel_button).setOnClickListener { finish() }

        setStatus("正在检查授权状态...")

        currentJob = lifecycleScope.launch {
            // 0) 优先用 unionId，再回退 anonId 做后端授权校验
            val unionId = withContext(Dispatchers.Default) {
                // Uses the cached bound account if present, otherwise loads it once and reads the
                // cache again. Any exception becomes null, so the code falls back to the anon id.
                val boundAccount = try {
                    val instance = HuaweiAccountService.instance
                    instance.boundAccountInfo ?: run {
                        instance.loadBoundAccount()
                        instance.boundAccountInfo
                    }
                } catch (e: Exception) {
                    null
                }
                // An empty unionId counts as missing, so the anon id is used instead.
                val unionIdFromBound = boundAccount?.unionId?.takeIf { it.isNotEmpty() }
                unionIdFromBound ?: try {
                    AccountHelper.getAnonId()
                } catch (e: Exception) {
                    null
                }
            }

            // 1) 查后端权益
            val remoteOk = unionId?.let {
                try {
                    // A null response or an invalid entitlement both count as not entitled. If no
                    // id was found, the server check is skipped entirely.
                    EntitlementManager.verifyEntitlementFromServer(this@PaymentActivity, it)?.isValid == true
                } catch (e: Exception) {
                    false
                }
            } ?: false

            // 2) 刷新设备侧计费权益
            val localOk = try {
                // Runs even when the server check already passed, so the device-side entitlement
                // is refreshed either way.
                PcUnlockManager.refreshEntitlement(this@PaymentActivity)
            } catch (e: Exception) {
                false
            }

            if (isDestroyed) return@launch

            // 3) 已授权 → 解锁成功并关闭页面
            if (remoteOk || localOk) {
                setStatus("解锁成功！")
                setResult(RESULT_OK)
                // Finishing runs in its own job so the success text stays visible for the 600 ms
                // delay while this stage returns.
                lifecycleScope.launch { finishUnlock() }
                return@launch
            }

            // 4) 未授权 → 继续创建订单并展示二维码
            setStatus("正在创建支付订单...")
            currentJob = lifecycleScope.launch {
                val order = try {
                    PcUnlockManager.createOrder(this@PaymentActivity)
                } catch (e: Exception) {
                    if (isDestroyed) return@launch
                    // Shows the exception's message when it has one and stops without retrying.
                    // The user has to close the screen and start again.
                    setStatus(e.message ?: "创建订单失败")
                    return@launch
                }
                if (isDestroyed) return@launch

                val qrBitmap = withContext(Dispatchers.Default) {
                    // Takes 45% of the shorter screen side, clamped to 140–300 dp. Example:
                    // 1080×2340 px at density 3 gives 486, which falls inside [420, 900] and is
                    // kept. 480×800 at density 1.5 gives 216, inside [210, 450].
                    val size =
                        (min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 0.45f)
                            .toInt()
                            .coerceIn((140 * resources.displayMetrics.density).toInt(), (300 * resources.displayMetrics.density).toInt())
                    try {
                        // Keeps a one-module quiet border around the code.
                        val hints = mapOf(EncodeHintType.MARGIN to 1)
                        val matrix = QRCodeWriter().encode(
                            order.codeUrl,
                            BarcodeFormat.QR_CODE,
                            size,
                            size,
                            hints
                        )
                        // Pixels are stored row by row, so (x, y) lands at index y * size + x.
                        val pixels = IntArray(size * size)
                        for (y in 0 until size)
                            for (x in 0 until size) pixels[y * size + x] =
                                if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (isDestroyed) return@launch

                // The spinner is hidden whether or not the bitmap was built.
                progress.visibility = View.GONE
                if (qrBitmap != null) {
                    ivQrCode.setImageBitmap(qrBitmap)
                    ivQrCode.visibility = View.VISIBLE
                    tvQrHint.visibility = View.VISIBLE
                    setStatus("请用另一台设备的微信「扫一扫」扫码支付（365天解锁）")
                } else {
                    setStatus("二维码生成失败，请关闭后重试")
                    return@launch
                }

                val orderNo = order.orderNo
                currentJob = lifecycleScope.launch {
                    var pollCount = 0
                    while (true) {
                        if (isDestroyed) return@launch
                        pollCount++
                        if (pollCount > 120) {
                            setStatus("等待支付超时，请关闭后重试")
                            return@launch
                        }
                        val tradeState = try {
                            PcUnlockManager.queryOrder(orderNo)
                        } catch (e: Exception) {
                            // A failed query becomes null, matches no branch below, and is simply
                            // tried again after the poll delay.
                            null
                        }
                        if (isDestroyed) return@launch
                        // Any other state, including null, keeps the loop polling.
                        when (tradeState) {
                            "SUCCESS" -> {
                                setStatus("支付成功，正在获取权益...")
                                currentJob = lifecycleScope.launch { refreshEntitlementAfterPaid() }
                                return@launch
                            }

                            "PAYERROR", "CLOSED", "REVOKED" -> {
                                setStatus("订单异常（$tradeState），请关闭后重新解锁")
                                return@launch
                            }
                        }
                        delay(POLL_INTERVAL_MS)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The flag is set before cancelling, so code resuming after a suspension sees the screen
        // as gone and leaves the views alone.
        isDestroyed = true
        currentJob?.cancel()
        super.onDestroy()
    }

    private suspend fun finishUnlock() {
        delay(FINISH_DELAY_MS)
        // Skips a second finish if the user already pressed cancel during the delay.
        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Retries every 3 s with no limit until the refresh returns true or the activity is destroyed.
     * Each retry is a new job stored in currentJob so it can still be cancelled.
     */
    private suspend fun refreshEntitlementAfterPaid() {
        val ok = try {
            PcUnlockManager.refreshEntitlement(this@PaymentActivity)
        } catch (e: Exception) {
            false
        }
        if (isDestroyed) return
        if (ok) {
            setStatus("解锁成功！")
            setResult(RESULT_OK)
            lifecycleScope.launch { finishUnlock() }
        } else {
            setStatus("支付成功但权益同步失败，正在重试...")
            delay(RETRY_DELAY_MS)
            if (!isDestroyed) {
                currentJob = lifecycleScope.launch { refreshEntitlementAfterPaid() }
            }
        }
    }
}
