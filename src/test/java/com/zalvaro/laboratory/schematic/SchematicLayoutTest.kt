/*
 * Builds schematic data from small fixtures and checks it. buildCircuitGraph turns components and
 * wires into typed symbols and into nets of pins. routeWires draws one Bézier curve per pin, from
 * the pin's terminal anchor to its net's node point. part() makes a ComponentModel with one
 * terminal layer per given type, and route() lays out three fixed boxes. routeWires must work on
 * its own copy of the node points: it may move an unpinned node that falls inside an unrelated
 * box, but it must leave a pinned node where it is.
 */
package com.zalvaro.laboratory.schematic

import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.TerminalType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Topology analysis of a bench and wire routing between the schematic's boxes and net nodes. */
@RunWith(RobolectricTestRunner::class)
class SchematicLayoutTest {

    /**
     * Builds a component with one terminal layer per given type. Layer i gets terminalId "$i", and
     * layer offsets are spaced 80 apart along x, so pin 0 sits at offset 0 and pin 1 at offset 80.
     * Every part sits at posY 100, so parts differ only by posX.
     */
    private fun part(id: Int, sub: String, x: Double, vararg types: TerminalType) = ComponentModel().apply {
        this.id = id
        topCategory = "电学"
        subCategory = sub
        psdFileName = sub
        canvasWidth = 100.0
        canvasHeight = 40.0
        posX = x
        posY = 100.0
        functionalLayers = types.mapIndexed { i, t ->
            FunctionalLayer(i, "xn($i)", LayerFuncType.TERMINAL, terminalId = "$i", terminalType = t)
        }.toMutableList()
        layerOffsets = types.indices.map { doubleArrayOf(80.0 * it, 10.0) }.toMutableList()
        layerImageSizes = types.map { doubleArrayOf(20.0, 20.0) }
    }

    /**
     * Reduces a net to a set of "compId:label" strings, so nets compare without regard to pin
     * order; as the assertions show, layer 0 comes out labelled A and layer 1 labelled B.
     */
    private fun pins(net: Net) = net.pins.map { "${it.compId}:${it.terminalLabel}" }.toSet()

    @Test
    fun benchGivesNetsAndPins() {
        // Battery (A = negative, B = positive) wired in a loop with a lamp: + to the lamp's left end, the
        // lamp's right end back to -.
        val battery = part(1, "电源", 100.0, TerminalType.DC_NEG, TerminalType.DC_POS)
        val lamp = part(2, "灯泡", 400.0, TerminalType.NODE, TerminalType.NODE)
        // Each wire runs from its start component's layer 1 to its end component's layer 0. Wire 1
        // joins 1:B with 2:A, and wire 2 joins 2:B with 1:A, which gives exactly two nets.
        val wires = listOf(
            WireData(1, 1, 0, 2, 0, startFunctionalLayer = 1, endFunctionalLayer = 0),
            WireData(2, 2, 0, 1, 0, startFunctionalLayer = 1, endFunctionalLayer = 0))
        val result = SchematicLayout.buildCircuitGraph(listOf(battery, lamp), wires)

        assertEquals(listOf(SymbolType.BATTERY, SymbolType.LAMP), result.comps.map { it.symbolType })
        assertEquals(setOf(setOf("1:B", "2:A"), setOf("1:A", "2:B")), result.nets.map { pins(it) }.toSet())
        assertEquals("检测到1个电源，2个元件", result.message.text)
        // Every pin sits in the net of its node
        for (net in result.nets) for (pin in net.pins) assertEquals(net.netId, pin.node)
    }

    /**
     * The second and third arguments are the node ids of each resistor's two pins, matching the
     * Pin values below. R1 and R2 both span nodes 5 and 6, in opposite order. R3 has both pins on
     * node 7, so it belongs to neither routed net.
     */
    private val comps = listOf(
        TopoComp(1, 6, 5, null, null, null, SymbolType.RESISTOR, "定值电阻", "R1", 50.0, 18.0, null, null, 0),
        TopoComp(2, 5, 6, null, null, null, SymbolType.RESISTOR, "定值电阻", "R2", 350.0, 18.0, null, null, 0),
        TopoComp(3, 7, 7, null, null, null, SymbolType.RESISTOR, "定值电阻", "R3", 200.0, 118.0, null, null, 0))

    /**
     * Routes nets 5 and 6 between R1 and R2, with R3's box lying between them. Node 5 starts at
     * (200, 125), inside R3's box (x 150–250, y 100–136), so only the pinned flag decides whether
     * it may be moved. The anchors are returned too, so callers can recompute where pins start.
     */
    private fun route(node5Pinned: Boolean): Pair<List<CurveWire>, Map<String, TerminalAnchor>> {
        val boxes = mapOf(
            1 to CompBox(1, 0.0, 0.0, 100.0, 36.0, 0, false, false),
            2 to CompBox(2, 300.0, 0.0, 100.0, 36.0, 0, false, false),
            3 to CompBox(3, 150.0, 100.0, 100.0, 36.0, 0, false, false))
        val anchors = SchematicLayout.buildTerminalAnchors(comps)
        val nets = listOf(Net(5, listOf(Pin(1, 5, "B"), Pin(2, 5, "A"))), Net(6, listOf(Pin(1, 6, "A"), Pin(2, 6, "B"))))
        // Net 5's node lies inside R3's box, which is on neither net.
        val points = linkedMapOf(5 to NodePoint(5, 200.0, 125.0, node5Pinned), 6 to NodePoint(6, 200.0, -100.0, false))
        // The override map is empty, so every curve comes from automatic routing alone.
        val curves = SchematicLayout.routeWires(nets, boxes, points, anchors, LinkedHashMap<String, WireOverride>(), false)
        // The caller's points are never moved
        assertEquals(200.0 to 125.0, points[5]!!.x to points[5]!!.y)
        return curves to anchors
    }

    @Test
    fun routingAndRelaxation() {
        val (curves, anchors) = route(false)
        // One curve per pin, from its anchor, every curve of a net ending at one node point
        assertEquals(listOf("1:B", "2:A", "1:A", "2:B"), curves.map { it.pinKey })
        val box1 = CompBox(1, 0.0, 0.0, 100.0, 36.0, 0, false, false)
        val start = SchematicLayout.anchorPoint(box1, anchors["1:B"]!!)
        assertEquals(start.x to start.y, curves[0].fromX to curves[0].fromY)
        // Each curve's last segment ends at its net's node, so curves of one net must share an
        // end. Indices 0 and 1 belong to net 5, and indices 2 and 3 to net 6. Net 6's node at
        // (200, −100) is clear of every box and stays put.
        val ends = curves.map { (it.segments.last() as WireSegment).let { s -> s.toX to s.toY } }
        assertEquals(ends[0], ends[1])
        assertEquals(listOf(200.0 to -100.0, 200.0 to -100.0), ends.subList(2, 4))
        // The unpinned node was moved off R3's box, and no wire runs through that box any more
        val (x, y) = ends[0]
        // The bounds are R3's box widened by 4 on every side and, at the bottom, extended to 140,
        // so the moved node must clear the box by a margin.
        assertFalse(x in 146.0..254.0 && y in 96.0..140.0)
        for (c in curves) {
            var x0 = c.fromX
            var y0 = c.fromY
            for (seg in c.segments.map { it as WireSegment }) {
                // Samples each cubic segment at 20 steps using the Bernstein form. Each sample
                // runs from the previous end point through both control points to toX/toY. Any
                // sample inside R3's exact box fails, and the failure message names the curve's
                // pin key.
                for (i in 1..20) {
                    val t = i / 20.0
                    val u = 1 - t
                    val px = u * u * u * x0 + 3 * u * u * t * seg.cp1X + 3 * u * t * t * seg.cp2X + t * t * t * seg.toX
                    val py = u * u * u * y0 + 3 * u * u * t * seg.cp1Y + 3 * u * t * t * seg.cp2Y + t * t * t * seg.toY
                    assertFalse(c.pinKey, px in 150.0..250.0 && py in 100.0..136.0)
                }
                // The next segment starts where this one ended, so the start point is carried
                // forward.
                x0 = seg.toX
                y0 = seg.toY
            }
        }
        // A pinned node stays where it is, inside the box
        val pinned = route(true).first
        assertEquals(200.0 to 125.0, (pinned[0].segments.last() as WireSegment).let { it.toX to it.toY })
        // Confirms that the unpinned run really moved the node, so the pinned case cannot pass by
        // coincidence.
        assertNotEquals(ends[0], 200.0 to 125.0)
    }
}
