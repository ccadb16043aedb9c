/*
 * Builds a real CircuitDiagramView at 720 by 800, gives it a three-part series circuit, and drives
 * it with synthetic touches in layout units. Tests cover node dragging with grid snapping,
 * inserting a control point on a wire and removing it by long press, and a drag cancelled by the
 * system. They also cover how node points carry over when one net splits in two, and the close
 * button. The main looper is advanced by hand to fire the long-press timer.
 */
package com.zalvaro.laboratory.schematic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.zalvaro.laboratory.ui.canvas.CircuitDiagramView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Touch editing of the schematic view: node drag, control-point insert and long-press delete, close. */
@RunWith(RobolectricTestRunner::class)
class CircuitDiagramViewTest {

    // Battery, lamp and resistor in series: three nets of two pins each.
    private val comps = listOf(
        TopoComp(1, 2, 0, null, null, null, SymbolType.BATTERY, "电源", "电池", 100.0, 100.0, null, null, 0),
        TopoComp(2, 0, 1, null, null, null, SymbolType.LAMP, "灯泡", "灯泡", 400.0, 100.0, null, null, 0),
        TopoComp(3, 1, 2, null, null, null, SymbolType.RESISTOR, "定值电阻", "电阻", 250.0, 300.0, null, null, 0))
    /**
     * Each net joins one part's pin B to the next part's pin A, closing the loop. The second and
     * third TopoComp arguments match the nets of pins A and B.
     */
    private val benchNets = listOf(
        Net(0, listOf(Pin(1, 0, "B"), Pin(2, 0, "A"))),
        Net(1, listOf(Pin(2, 1, "B"), Pin(3, 1, "A"))),
        Net(2, listOf(Pin(3, 2, "B"), Pin(1, 2, "A"))))

    /**
     * measure, layout and draw run once so the view has its size and a layout before any touch.
     */
    private fun view(comps: List<TopoComp> = this.comps, nets: List<Net> = benchNets) = CircuitDiagramView(RuntimeEnvironment.getApplication()).apply {
        setCircuit(comps, nets, AnalysisMessage("检测到1个电源，3个元件", MessageLevel.INFO))
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 800)
        draw(Canvas(Bitmap.createBitmap(720, 800, Bitmap.Config.ARGB_8888)))
    }

    /** A touch at layout point (x, y). */
    private fun CircuitDiagramView.touch(action: Int, x: Double, y: Double) =
        onTouchEvent(MotionEvent.obtain(0, 0, action, (x * density).toFloat(), (y * density + headerHeight).toFloat(), 0))

    /**
     * A drag is a down, a single move by dx,dy, and an up at the end point.
     */
    private fun CircuitDiagramView.drag(x: Double, y: Double, dx: Double, dy: Double) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    /**
     * Evaluates the first segment's cubic Bezier at t. At t = 0.5 the weights are 1/8, 3/8, 3/8
     * and 1/8.
     */
    private fun at(c: CurveWire, t: Double): Pair<Double, Double> {
        val s = c.segments[0] as WireSegment
        val u = 1 - t
        return (u * u * u * c.fromX + 3 * u * u * t * s.cp1X + 3 * u * t * t * s.cp2X + t * t * t * s.toX) to
            (u * u * u * c.fromY + 3 * u * u * t * s.cp1Y + 3 * u * t * t * s.cp2Y + t * t * t * s.toY)
    }

    /**
     * Rounds to the nearest multiple of 25: 60 gives 50 and 65 gives 75. Halves go to the even
     * multiple, so 62.5 gives 50.
     */
    private fun snap(v: Double) = Math.rint(v / 25.0) * 25.0

    @Test
    fun dragNodeInsertAndDeleteControlPoint() {
        val v = view()
        val layout = v.layout!!
        assertEquals(setOf(1, 2, 3), layout.compBoxes.keys)
        v.touch(MotionEvent.ACTION_DOWN, 0.0, 0.0) // the first touch only dismisses the intro
        v.touch(MotionEvent.ACTION_UP, 0.0, 0.0)

        // A touch on a net's node drags the node, which snaps to the grid and stays pinned
        val node = layout.nodePoints[0]!!
        val (nx, ny) = node.x to node.y
        // The down lands on the node itself, then moves 60 right and 40 down.
        v.drag(nx, ny, 60.0, 40.0)
        val moved = v.layout!!.nodePoints[0]!!
        assertTrue(moved.pinned)
        // For example, a node at 112,90 ends at 175,125, since snap(172) = 175 and snap(130) =
        // 125.
        assertEquals(snap(nx + 60) to snap(ny + 40), moved.x to moved.y)
        // The up ends the gesture, so no drag state remains.
        assertNull(v.dragState)

        // A touch on a wire, away from nodes, its start and other nets' wires, inserts a control point there
        val wires = v.computeWires().map { it as CurveWire }
        val nodes = v.layout!!.nodePoints.values
        // Anything more than 20 layout units away counts as clear.
        fun far(p: Pair<Double, Double>, q: Pair<Double, Double>) = Math.hypot(p.first - q.first, p.second - q.second) > 20
        // Picks the first wire whose midpoint is clear of every node, of its own start, and of 33
        // sample points along every other net's wire, so the touch can only hit that wire.
        val (wire, point) = wires.map { it to at(it, 0.5) }.first { (w, p) ->
            nodes.all { far(p, it.x to it.y) } && far(p, w.fromX to w.fromY) &&
                wires.filter { it.netId != w.netId }.all { o -> (0..32).all { far(p, at(o, it / 32.0)) } }
        }
        // No horizontal move, 30 units down.
        v.drag(point.first, point.second, 0.0, 30.0)
        val segs = v.layout!!.overrides[wire.pinKey]!!.segments.map { it as WireSegment }
        // One control point splits the wire into two segments, and the first segment ends at the
        // new point after snapping.
        assertEquals(2, segs.size)
        assertEquals(snap(point.first) to snap(point.second + 30), segs[0].toX to segs[0].toY)
        val shaped = v.computeWires().map { it as CurveWire }.first { it.pinKey == wire.pinKey }
        assertTrue(shaped.pinned)
        assertEquals(2, shaped.segments.size)

        // Holding the control point for a second removes it again
        v.touch(MotionEvent.ACTION_DOWN, segs[0].toX, segs[0].toY)
        // Idling the main looper for 1000 ms lets the posted long-press task run without any up
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The wire is back to one segment. Since no up was sent, the long press itself left no
        // drag state.
        assertEquals(1, v.layout!!.overrides[wire.pinKey]!!.segments.size)
        assertNull(v.dragState)

        // A drag the system cancels leaves the node where it was taken, and the wires follow it there
        val (cx, cy) = v.layout!!.nodePoints[0]!!.let { it.x to it.y }
        v.computeWires()
        // Down on the node, move by 40,30, then cancel; no up is ever sent.
        v.touch(MotionEvent.ACTION_DOWN, cx, cy)
        v.touch(MotionEvent.ACTION_MOVE, cx + 40, cy + 30)
        v.touch(MotionEvent.ACTION_CANCEL, cx + 40, cy + 30)
        // Takes the last segment end of each net-0 wire, which is where the wire meets the node.
        val ends = v.computeWires().map { it as CurveWire }.filter { it.netId == 0 }.map { (it.segments.last() as WireSegment).let { s -> s.toX to s.toY } }
        // The expected point is unsnapped, cx+40 and cy+30, unlike the finished drag above.
        for ((x, y) in ends + v.layout!!.nodePoints[0]!!.let { it.x to it.y }) {
            assertEquals(cx + 40, x, 1e-3)
            assertEquals(cy + 30, y, 1e-3)
        }
    }

    @Test
    fun splitNetKeepsOldPointOnOneNewNet() {
        // A bench wire shorts the lamp, so nets 0 and 1 are one net; deleting it splits that net again
        val shorted = listOf(comps[0],
            TopoComp(2, 0, 0, null, null, null, SymbolType.LAMP, "灯泡", "灯泡", 400.0, 100.0, null, null, 0),
            TopoComp(3, 0, 2, null, null, null, SymbolType.RESISTOR, "定值电阻", "电阻", 250.0, 300.0, null, null, 0))
        // Both lamp pins are in net 0, which also holds the resistor's pin A. The resistor's pin B
        // stays in net 2.
        val v = view(shorted, listOf(Net(0, listOf(Pin(1, 0, "B"), Pin(2, 0, "A"), Pin(2, 0, "B"), Pin(3, 0, "A"))), benchNets[2]))
        val old = v.layout!!.nodePoints[0]!!.let { it.x to it.y }
        // Switches back to the three-net bench, this time with no message.
        v.setCircuit(comps, benchNets, null)

        // Both parts share two pins with the old net: the earlier keeps its point, the other gets its computed one
        val l = v.layout!!
        // Computing node points directly on the new nets gives what net 1 gets without any
        // carry-over.
        val fresh = SchematicLayout.computeNodePoints(benchNets, SchematicLayout.indexById(comps), l.compBoxes, l.anchors)[1]!!
        assertEquals(old, l.nodePoints[0]!!.let { it.x to it.y })
        assertEquals(fresh.x to fresh.y, l.nodePoints[1]!!.let { it.x to it.y })
    }

    @Test
    fun closeButtonCallsOnCloseClicked() {
        val v = view()
        var closed = 0
        v.onCloseClicked = { closed++ }
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) // dismisses the intro
        // Raw view coordinates are used here because the touch helper's density and header offset
        // do not apply to hitRect.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.hitRect.centerX(), v.hitRect.centerY(), 0))
        // A single down is enough: the callback runs once without an up.
        assertEquals(1, closed)
    }
}
