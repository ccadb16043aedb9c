/*
 * Starts the local server from startStandIns, launches PaymentActivity and steps the main looper
 * by hand until the QR image is visible. Several 3-second steps of looper time then pass with the
 * order still unpaid, and the screen must keep asking for a scan. Only after the test marks the
 * order paid and grants the device time does the activity set RESULT_OK and finish. The order
 * number and device id for those calls come from PcUnlockManager.cachedIdentity, so that value is
 * read only once the QR, and with it the order, exists.
 */
package com.zalvaro.laboratory.ui.screens

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.service.PcUnlockManager
import com.zalvaro.laboratory.service.startStandIns
import com.zalvaro.laboratory.ui.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Unlock: unentitled → an order's QR from the backend stand-in, polled and left unpaid; paid by the test → RESULT_OK. */
@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    /**
     * Alternates 100 ms of looper time with 20 ms of real sleep, so posted tasks run and work off
     * the main looper gets real time to answer. It stops after 20 s of real time and then fails on
     * the final check.
     */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun showsQrStaysUnpaidAndReturnsOkOncePaid() {
        val server = startStandIns()
        try {
            val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
            val status = activity.findViewById<TextView>(R.id.payment_status_text)
            val qr = activity.findViewById<ImageView>(R.id.payment_qr_image)
            runUntil { qr.visibility == View.VISIBLE }
            assertTrue(status.text.contains("扫码支付"))
            // The !! throws if no identity was cached, so the test stops here when no order was
            // made.
            val identity = PcUnlockManager.cachedIdentity!!

            // the stand-in answers NOTPAY: three polls (3 s apart) later the page still shows the code, no result
            repeat(3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                Thread.sleep(200)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(status.text.contains("扫码支付"))
            assertFalse(activity.isFinishing)

            // the test pays the order and the backend grants the device its time
            server.markPaid(identity.orderNo)
            // The expiry is 365 days ahead: 365 × 86,400,000 = 31,536,000,000 ms, which overflows
            // Int and so needs the Long literal.
            server.grantTimeLimit(identity.deviceId, System.currentTimeMillis() + 365L * 86_400_000L)
            runUntil { activity.isFinishing }
            assertEquals("解锁成功！", status.text.toString())
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        } finally {
            // In finally so the server is stopped even when an assertion fails.
            server.stop()
        }
    }
}
