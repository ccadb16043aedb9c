/*
 * Records attempts and failures per named component on an IntegrityMonitor, then calls evaluate.
 * evaluate returns validity, a risk level and the list of flagged components. It also passes any
 * raised level to callback. The tests probe the edges of the failure-rate rule and of the rule on
 * how densely access checks arrive.
 */
package com.zalvaro.laboratory.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** IntegrityMonitor.evaluate: a failure rate above 30% over at least 5 attempts raises the risk to HIGH, a burst of access checks to MEDIUM. */
class IntegrityMonitorTest {
    @Test
    fun failureRateRaisesRiskLevel() {
        val monitor = IntegrityMonitor()
        val reported = mutableListOf<String>()
        monitor.callback = { reported += it }
        // Each entitlementState round adds one attempt and one failure. After 4 rounds the rate is
        // 4/4, but there are fewer than the 5 attempts the rule needs.
        repeat(4) { monitor.recordAttempt("entitlementState"); monitor.recordFailure("entitlementState") }
        repeat(5) { monitor.recordAttempt("appSignature") }
        monitor.recordFailure("appSignature")
        // 4 of 4 failed, but under 5 attempts; 1 of 5 is only 20%.
        assertEquals("LOW", monitor.evaluate().riskLevel)
        assertTrue(reported.isEmpty())

        monitor.recordAttempt("entitlementState") // 4 of 5 failed
        val result = monitor.evaluate()
        assertFalse(result.isValid)
        assertEquals("HIGH", result.riskLevel)
        assertEquals(listOf("entitlementState_high_failure_rate"), result.tamperedComponents)
        // The callback fired only for the raised evaluation, and it received the level as a
        // string.
        assertEquals(listOf("HIGH"), reported)
    }

    @Test
    fun onlyABurstOfAccessChecksCountsAsBruteForce() {
        val monitor = IntegrityMonitor()
        // 101 checks over a session, the last one just now, are no burst
        repeat(100) { monitor.recordAttempt("canAccessSubCategory") }
        // The 150 ms pause spreads the 101 checks out in time, so they do not count as a burst.
        Thread.sleep(150)
        monitor.recordAttempt("canAccessSubCategory")
        assertTrue(monitor.evaluate().isValid)

        // These 100 checks arrive back to back and do count as a burst. With no failures recorded
        // for this component, the level rises only to MEDIUM.
        repeat(100) { monitor.recordAttempt("canAccessSubCategory") }
        val burst = monitor.evaluate()
        assertEquals(listOf("canAccessSubCategory_brute_force"), burst.tamperedComponents)
        assertEquals("MEDIUM", burst.riskLevel)
    }
}
