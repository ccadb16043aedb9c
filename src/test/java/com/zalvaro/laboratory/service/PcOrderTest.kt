/*
 * Takes an order through PcUnlockManager against the server from startStandIns. createOrder must
 * return an order number made of PC, 14 digits and 6 uppercase hex digits, plus a non-blank
 * codeUrl, and must record that number in LaboratoryPC/identity.json. queryOrder then keeps
 * answering NOTPAY, and fetchPcKey yields null, until the test itself calls markPaid.
 */
package com.zalvaro.laboratory.service

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The PC unlock order (PcUnlockManager) against the backend stand-in: created, polled, unpaid. */
@RunWith(RobolectricTestRunner::class)
class PcOrderTest {
    @Test
    fun orderIsCreatedAndItsPollStaysUnpaid() = runBlocking {
        val server = startStandIns()
        val app = appContext()
        try {
            val order = PcUnlockManager.createOrder(app)
            assertTrue(order.orderNo, order.orderNo.matches(Regex("PC\\d{14}[0-9A-F]{6}")))
            assertTrue(order.codeUrl.isNotBlank())
            assertTrue(File(app.filesDir, "LaboratoryPC/identity.json").readText().contains(order.orderNo))

            // Polled twice to show that repeated queries do not change the order's state on their
            // own.
            assertEquals("NOTPAY", PcUnlockManager.queryOrder(order.orderNo))
            assertEquals("NOTPAY", PcUnlockManager.queryOrder(order.orderNo))
            // No paid key comes while the order is unpaid.
            assertNull(PcUnlockManager.fetchPcKey(app, force = true))

            // Only the test's own call marks it paid; the poll then reports it.
            server.markPaid(order.orderNo)
            assertEquals("SUCCESS", PcUnlockManager.queryOrder(order.orderNo))
        } finally {
            server.stop()
        }
    }
}
