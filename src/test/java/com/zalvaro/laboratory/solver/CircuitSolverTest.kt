/*
 * Runs CircuitSolver.solve on benches whose parts get their functional layers from parseAllLayers,
 * wired by layer index. Each returned CircuitSnapshot is read through branchMap, with keys such as
 * int_2_0_1, wire_1 and vsrc_1_0, and through nodeVoltages, reached via terminalNodeMap. The cases
 * cover Ohm's law in series and in parallel, and a switch's toggle group gating current. They also
 * cover reuse of the previous snapshot while nothing changes, and null for two ideal sources
 * across one node pair. The last solver case leaves out an AC source whose pins share a node.
 */
package com.zalvaro.laboratory.solver

import com.zalvaro.laboratory.model.CircuitSnapshot
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.TerminalData
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.RawLayerInfo
import com.zalvaro.laboratory.parser.parseAllLayers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Components are built the way ComponentModel.createFromLayers builds them: the layer names go through the parser. */
class CircuitSolverTest {

    /**
     * Parts sit far apart along x (0, 1000, 2000, 5000). Pins therefore meet only where a test
     * wires them or gives two parts terminals at the same spot.
     */
    private fun part(id: Int, x: Double, vararg layerNames: String) = ComponentModel().apply {
        this.id = id
        posX = x
        canvasWidth = 100.0
        canvasHeight = 100.0
        functionalLayers = parseAllLayers(layerNames.map { RawLayerInfo(name = it) }).toMutableList()
    }

    /**
     * Layer 0 is the positive pin and layer 1 the negative pin; the wire indexes below rely on
     * that order.
     */
    private fun battery(id: Int, x: Double = 0.0, volts: String = "3") = part(id, x, "DC(+${volts}V)", "DC(-)")
    private fun resistor(id: Int, x: Double) = part(id, x, "xn(left)", "xn(right)", "numd=10")

    private fun wire(id: Int, from: ComponentModel, fromLayer: Int, to: ComponentModel, toLayer: Int) = WireData(
        id = id, startCompId = from.id, endCompId = to.id, startFunctionalLayer = fromLayer, endFunctionalLayer = toLayer
    )

    /**
     * Maps the terminal key to its node number, then reads node_<n> from nodeVoltages, falling
     * back to 0.0 when that node has no entry.
     */
    private fun voltage(snap: CircuitSnapshot, key: String) =
        snap.nodeVoltages["node_${snap.terminalNodeMap[key]}"] ?: 0.0

    @Test
    fun resistorsFollowOhmsLaw() = runBlocking {
        // 3 V across 10 Ω: 0.3 A, and the full 3 V across the resistor (wires are 0.001 Ω)
        val bat = battery(1)
        val r = resistor(2, 1000.0)
        // Wire 1 runs from the battery's positive pin to the resistor's layer 0, and wire 2 from
        // the resistor's layer 1 back to the negative pin, forming a single loop.
        val single = CircuitSolver("").solve(listOf(bat, r), listOf(wire(1, bat, 0, r, 0), wire(2, r, 1, bat, 1)), 0.0)!!
        assertEquals(0.3, single.branchMap["int_2_0_1"]!!.current, 1e-3)
        assertEquals(0.3, single.branchMap["wire_1"]!!.current, 1e-3)
        // The drop between the resistor's two terminal keys must be the full 3 V, within 0.01.
        assertEquals(3.0, voltage(single, "2_f_0") - voltage(single, "2_f_1"), 1e-2)

        // two 10 Ω in parallel: each carries 0.3 A, the source 0.6 A
        val r2 = resistor(3, 2000.0)
        val wires = listOf(wire(1, bat, 0, r, 0), wire(2, r, 1, bat, 1), wire(3, bat, 0, r2, 0), wire(4, r2, 1, bat, 1))
        val parallel = CircuitSolver("").solve(listOf(bat, r, r2), wires, 0.0)!!
        assertEquals(0.3, parallel.branchMap["int_2_0_1"]!!.current, 1e-3)
        assertEquals(0.3, parallel.branchMap["int_3_0_1"]!!.current, 1e-3)
        // The magnitude is taken, so the check does not depend on the sign the solver gives the
        // source's branch.
        assertEquals(0.6, Math.abs(parallel.branchMap["vsrc_1_0"]!!.current), 1e-3)
    }

    @Test
    fun switchGatesCurrentAndSnapshotIsReusedUntilTheBenchChanges() = runBlocking {
        val bat = battery(1)
        val r = resistor(2, 1000.0)
        // A switch with two toggle layers: as the assertions show, visibleToggleGroup 0 leaves the
        // loop open and 1 closes it.
        val sw = part(3, 2000.0, "xn(left)", "xn(right)", "dh-xz(0)", "dh-xz(1)")
        val parts = listOf(bat, r, sw)
        val wires = listOf(wire(1, bat, 0, r, 0), wire(2, r, 1, sw, 0), wire(3, sw, 1, bat, 1))
        val solver = CircuitSolver("")

        val open = solver.solve(parts, wires, 0.0)!!
        assertEquals(0.0, open.branchMap["int_2_0_1"]!!.current, 1e-9)
        // With the bench unchanged, the very same snapshot object comes back, even though the
        // third argument changes to 0.2.
        assertSame(open, solver.solve(parts, wires, 0.2))

        // Changing the toggle group counts as a change to the bench, so the next call solves
        // afresh and returns a new snapshot.
        sw.visibleToggleGroup = 1
        val closed = solver.solve(parts, wires, 0.2)
        assertNotSame(open, closed)
        assertEquals(0.3, closed!!.branchMap["int_2_0_1"]!!.current, 1e-3)
    }

    @Test
    fun parallelIdealSourcesGiveNoSnapshot() = runBlocking {
        // two batteries on the same spot: their pins touch, so both sources sit across the same two nodes
        val batteries = listOf(battery(1), battery(2, volts = "6")).onEach {
            // Both batteries sit at posX 0 with identical terminal positions, so their pins
            // coincide. The 3 V and 6 V sources end up across the same two nodes.
            it.terminals = listOf(TerminalData(localId = it.functionalLayers[0].terminalId!!, localX = 10.0, localY = 50.0),
                TerminalData(localId = "-", localX = 90.0, localY = 50.0))
        }
        assertNull(CircuitSolver("").solve(batteries, emptyList(), 0.0))
        // One battery alone, with no wires, still solves. The null above therefore comes from the
        // conflicting sources, not from the missing load.
        assertNotNull(CircuitSolver("").solve(batteries.take(1), emptyList(), 0.0))
    }

    @Test
    fun anAcSourceWhoseEndsShareANodeIsLeftOutAndTheRestIsSolved() = runBlocking {
        // a part dropped between the AC source's two pins touches both, so both ends are one node
        val ac = part(3, 5000.0, "AC(+)", "AC(-)").apply {
            // The AC pins sit at x 40 and 60, and the second part's left pin sits at 50 at the
            // same posX. That pin touches both AC pins and merges the AC source's ends into one
            // node.
            terminals = listOf(TerminalData(localId = "+", localX = 40.0, localY = 50.0), TerminalData(localId = "-", localX = 60.0, localY = 50.0))
        }
        val between = part(4, 5000.0, "xn(left)", "xn(right)").apply { terminals = listOf(TerminalData(localId = "left", localX = 50.0, localY = 50.0)) }
        val bat = battery(1)
        val r = resistor(2, 1000.0)
        val snap = CircuitSolver("").solve(listOf(bat, r, ac, between), listOf(wire(1, bat, 0, r, 0), wire(2, r, 1, bat, 1)), 0.0)!!
        // The separate battery and resistor loop still carries 0.3 A.
        assertEquals(0.3, snap.branchMap["int_2_0_1"]!!.current, 1e-3)
    }

    @Test
    fun aFivePinPartWithNamedPinsKeepsItsToggleGroup() {
        // Five terminal layers with named pins: updateRelayState must leave visibleToggleGroup at
        // 0.
        val part = part(5, 0.0, "xn(left)", "xn(right)", "xn(11)", "xn(12)", "xn(1)")
        part.updateRelayState()
        assertEquals(0, part.visibleToggleGroup)
    }
}
