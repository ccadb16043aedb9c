/*
 * Runs a circuit solve off the caller's thread: solve hands components, wires and time to
 * solveAsyncBody on the Default dispatcher, which is meant for CPU-bound work, and suspends until
 * a snapshot or null comes back.
 */
package com.zalvaro.laboratory.solver

import com.zalvaro.laboratory.model.CircuitSnapshot
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.WireData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CircuitSolver(var lastFingerprint: String) {

    var snapshot: CircuitSnapshot? = null

    /**
     * The two lists and time are passed unchanged to solveAsyncBody on Dispatchers.Default, and
     * the value withContext yields for that block is returned.
     */
    suspend fun solve(components: List<ComponentModel>, wires: List<WireData>, time: Double): CircuitSnapshot? =
        withContext(Dispatchers.Default) { solveAsyncBody(components, wires, time) }
}
