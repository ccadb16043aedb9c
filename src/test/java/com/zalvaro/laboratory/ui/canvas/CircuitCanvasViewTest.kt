/*
 * Drives a CircuitCanvasView, laid out at 1000 by 600, with dispatched MotionEvents and checks the
 * effects on its components and wires. The listeners set in setUp do what the host activity's
 * listeners do. Added components and changed wire lists are fed back into the view, and failures,
 * removals and refresh counts are recorded for the assertions. Components load asynchronously, so
 * add() polls the main looper until the list grows or a failure arrives. Gestures are built from
 * down, move and up events at points taken from layer bounds.
 */
package com.zalvaro.laboratory.ui.canvas

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.service.startStandIns
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.LabServer

/** The bench: components from the assets are added, wired, dragged, switched, zoomed and deleted by touch. */
@RunWith(RobolectricTestRunner::class)
class CircuitCanvasViewTest {
    private lateinit var server: LabServer
    private lateinit var view: CircuitCanvasView
    /**
     * Pairs of component name and the needs-unlock flag, appended by onComponentAddFailed.
     */
    private val failed = mutableListOf<Pair<String, Boolean>>()
    /**
     * Every wire list the view emits, in order; tests treat the last one as the current wires.
     */
    private val wireLists = mutableListOf<List<WireData>>()
    private val removed = mutableListOf<String>()
    /**
     * Counts onCircuitRefresh calls; tests reset it to zero before the gesture they measure.
     */
    private var refreshes = 0

    @Before fun setUp() {
        // Runs first, so ResourceLoader.init and the new view start from reset singletons and a
        // running server.
        server = startStandIns()
        ResourceLoader.init(ApplicationProvider.getApplicationContext())
        view = CircuitCanvasView(ApplicationProvider.getApplicationContext(), null)
        // Exact measure and layout give the view a fixed size, so the touch coordinates below land
        // where the tests expect.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 600)
        // What MainActivity's listeners do: keep the lists and hand them back to the canvas.
        view.onComponentAdded = { view.components = view.components + it }
        view.onComponentAddFailed = { name, needsUnlock -> failed += name to needsUnlock }
        view.onWiresChanged = { wireLists += it; view.wires = it }
        view.onComponentRemoved = { removed += "component $it" }
        view.onWireRemoved = { removed += "wire $it" }
        view.onCircuitRefresh = { refreshes++ }
    }

    @After fun tearDown() { server.stop() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Adds a component from the palette's assets, dropped with its centre at (x, y); null when adding failed. */
    private fun add(sub: String, name: String, x: Double, y: Double): ComponentModel? {
        // Both sizes are taken before the call, so either outcome shows up as growth in one of the
        // lists.
        val (added, refused) = view.components.size to failed.size
        view.addComponent("images/基本电路/$sub", name, x, y, true, false)
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, about ten
        // seconds in all. Within a pass, a reported failure is checked before an addition.
        repeat(1000) {
            if (failed.size > refused) return null
            if (view.components.size > added) return view.components.last()
            idle(); Thread.sleep(10)
        }
        // fail throws, so the trailing return is never reached.
        fail("adding $name did not finish"); return null
    }

    /**
     * Returns the centre of a functional layer's bounds, found by its original layer name, for use
     * as a touch point.
     */
    private fun centre(c: ComponentModel, layer: String): Pair<Double, Double> {
        val r = ComponentRenderer.getLayerBounds(c, c.functionalLayers.first { it.originalName == layer })
        return (r.left + r.right) / 2 to (r.top + r.bottom) / 2
    }

    private fun touch(action: Int, p: Pair<Double, Double>) {
        // Down time and event time are both the current uptime; the last argument is the meta
        // state.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.first.toFloat(), p.second.toFloat(), 0))
    }

    /**
     * Sends a down at the first point, a move for every later point including the last, then an up
     * at the last point.
     */
    private fun drag(vararg path: Pair<Double, Double>) {
        touch(MotionEvent.ACTION_DOWN, path.first())
        path.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, path.last())
    }

    private fun tap(p: Pair<Double, Double>) {
        touch(MotionEvent.ACTION_DOWN, p); touch(MotionEvent.ACTION_UP, p)
    }

    private fun wireFromBatteryToResistor(): Triple<ComponentModel, ComponentModel, WireData> {
        val battery = add("电源", "干电池", 200.0, 300.0)!!
        val resistor = add("定值电阻", "10欧电阻", 700.0, 300.0)!!
        val from = centre(battery, "DC(-)")
        val to = centre(resistor, "xn(left)")
        // Starts on the battery's DC(-) layer, moves 20 to the right, crosses to x 450 at the
        // target's height and ends on the resistor's xn(left) layer. Exactly one wire must result.
        drag(from, from.first + 20 to from.second, 450.0 to to.second, to)
        return Triple(battery, resistor, wireLists.last().single())
    }

    @Test
    fun addingAFreeComponentReportsItAndAPaidOneWithoutKeyFails() {
        val battery = add("电源", "干电池", 200.0, 300.0)!!
        assertEquals(listOf("干电池"), view.components.map { it.psdFileName })
        assertTrue(battery.bitmaps.all { it != null })
        assertEquals(null, add("灯泡", "小灯泡0.3A", 500.0, 300.0))
        assertEquals(listOf("小灯泡0.3A" to true), failed)
        assertEquals(1, view.components.size)
    }

    @Test
    fun draggingMakesWiresMovesBodiesAndSliders() {
        val (battery, resistor, wire) = wireFromBatteryToResistor()
        assertEquals(battery.id to resistor.id, wire.startCompId to wire.endCompId)
        // The wire's stored points start and end exactly on the anchors of the two layers it
        // joins.
        assertEquals(ComponentRenderer.getLayerAnchor(battery, wire.startFunctionalLayer), wire.points.first())
        assertEquals(ComponentRenderer.getLayerAnchor(resistor, wire.endFunctionalLayer), wire.points.last())

        // Dragging the battery's body moves it; the wire's end follows.
        drag(battery.posX to battery.posY, battery.posX to battery.posY + 30, battery.posX to battery.posY + 100)
        assertEquals(400.0, battery.posY, 0.01)
        assertEquals(ComponentRenderer.getLayerAnchor(battery, wire.startFunctionalLayer), wireLists.last().single().points.first())

        // The AC supply's level slider (dh-td) follows a drag along its line, from 0 to a quarter of the way.
        val supply = add("电源", "交流电源", 500.0, 150.0)!!
        val level = "dh-td((30,30),(130,30))"
        val thumb = centre(supply, level)
        // The slider line runs from 30 to 130, so a quarter of it is 25 units; multiplying by
        // scaleFactorX turns that into screen distance.
        val quarter = 25 * supply.scaleFactorX
        refreshes = 0
        drag(thumb, thumb.first + quarter / 2 to thumb.second, thumb.first + quarter to thumb.second)
        assertEquals(0.25, supply.functionalLayers.single { it.originalName == level }.percent!!, 1e-6)
        assertEquals(0.25, supply.sliderPercent[level]!!, 1e-6)
        // One drag with two move events causes exactly one refresh.
        assertEquals(1, refreshes)
    }

    /**
     * Runs at xhdpi; the pull distance below therefore includes displayScale as well as the y
     * scale.
     */
    @Test @Config(qualifiers = "xhdpi")
    fun theStretchSwitchClosesOnlyOnceItsBladeIsPulledPastTheContact() {
        val switch = add("开关", "伸缩开关", 500.0, 300.0)!!
        val blade = switch.functionalLayers.single { it.originalName == "dh-td((40,16),(40,50))" }
        // The blade's line spans 34 units (16 to 50), so 17 units is half of it, converted to
        // screen distance.
        val half = 17 * switch.scaleFactorY * switch.displayScale
        fun pullUp() = centre(switch, blade.originalName).let { drag(it, it.first to it.second - half / 2, it.first to it.second - half) }
        pullUp()
        // The first pull moves percent from its start to 0.5, and there is no connection yet. Only
        // the second pull reaches 0.0, and only then does exactly one connection exist.
        assertEquals(0.5, blade.percent!!, 1e-6)
        assertTrue(switch.getElectricalConnections().isEmpty())
        pullUp()
        assertEquals(0.0, blade.percent!!, 1e-6)
        assertEquals(1, switch.getElectricalConnections().size)
    }

    @Test
    fun tapsToggleASwitchAndDoubleTapsZoom() {
        val switch = add("开关", "单刀开关", 450.0, 120.0)!!
        val resistor = add("定值电阻", "10欧电阻", 700.0, 300.0)!!
        assertEquals(0, switch.visibleToggleGroup)
        // Tapping the dh-xz(0) layer flips the group from 0 to 1 and causes one refresh; a second
        // tap flips it back.
        tap(centre(switch, "dh-xz(0)"))
        assertEquals(1, switch.visibleToggleGroup)
        assertEquals(1, refreshes)
        tap(centre(switch, "dh-xz(0)"))
        assertEquals(0, switch.visibleToggleGroup)

        val body = resistor.posX to resistor.posY
        // Two taps on the body zoom displayScale to exactly 2.0, and two more taps return it to
        // 1.0.
        tap(body); tap(body)
        assertEquals(2.0, resistor.displayScale, 0.0)
        tap(body); tap(body)
        assertEquals(1.0, resistor.displayScale, 0.0)
    }

    @Test
    fun longPressDeletesAComponentOrAWire() {
        val (battery, _, wire) = wireFromBatteryToResistor()
        // The long-press timeout plus 50 ms, so idling the looper for that long fires the pending
        // long-press.
        val longPress = Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L)
        // x 450 at the height of the wire's end lies on the wire's middle run, the stretch drawn
        // in wireFromBatteryToResistor. It does not lie on either component.
        touch(MotionEvent.ACTION_DOWN, 450.0 to wire.points.last().y)
        shadowOf(Looper.getMainLooper()).idleFor(longPress)
        touch(MotionEvent.ACTION_UP, 450.0 to wire.points.last().y)
        touch(MotionEvent.ACTION_DOWN, battery.posX to battery.posY)
        shadowOf(Looper.getMainLooper()).idleFor(longPress)
        touch(MotionEvent.ACTION_UP, battery.posX to battery.posY)
        // The order is checked as well: the wire is removed first, then the battery.
        assertEquals(listOf("wire ${wire.id}", "component ${battery.id}"), removed)
    }
}
