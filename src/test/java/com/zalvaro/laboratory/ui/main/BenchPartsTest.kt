/*
 * Puts catalog parts from the palette on the bench and operates them through touch and settings,
 * as a user would. drag sends a single-finger gesture to the canvas. ringFor watches the bell's
 * toggle group over time and measures how long each strike lasts. Each test wires a small loop
 * with wire and reads wire currents after waitUntil. That covers the supply's knob voltage, the
 * rheostat's slider position, the bell's strike period and sound, and a bulb that burns out.
 */
package com.zalvaro.laboratory.ui.main

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.service.startStandIns
import com.zalvaro.laboratory.ui.MainActivity
import com.zalvaro.laboratory.ui.canvas.ComponentRenderer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.LabServer

/** Catalog parts from the palette at work on the bench: the supply's knob, the rheostat's slider, the bell's interrupter and the bulb's filament. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class BenchPartsTest {
    /**
     * The server is created fresh for each test and stopped after it.
     */
    private lateinit var server: LabServer

    @Before fun setUp() { server = startStandIns() }
    @After fun tearDown() { server.stop() }

    /**
     * The supply's output scales with the knob angle: 12 V × angle / 210°. Turning the knob by
     * dragging around its centre sets that angle.
     */
    @Test fun turningTheSupplysKnobSetsItsVoltage() {
        val main = launch()
        val supply = addFromPalette(main, "电源", "学生电源", 250.0)
        val resistor = addFromPalette(main, "定值电阻", "10欧电阻", 650.0)
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(supply, 0, resistor, 0), wire(resistor, 1, supply, 1)))
        // The knob starts at 0°, so the loop carries no current until it is turned.
        waitUntil { main.wires.size == 2 && !main.refreshing }
        assertEquals(0.0, main.wires[0].current, 1e-9)

        // the finger goes round the knob's centre through these angles, clockwise from straight up, in one drag
        val knob = ComponentRenderer.getLayerBounds(supply, supply.functionalLayers.single { it.originalName == "dh-round(15)" })
        // The radius is a quarter of the knob's width, which keeps every touch point inside the
        // knob.
        val (cx, cy, r) = Triple((knob.left + knob.right) / 2, (knob.top + knob.bottom) / 2, (knob.right - knob.left) / 4)
        // Converts each angle, measured clockwise from straight up, into a screen point. Screen y
        // grows downward, so up is cy − r·cos.
        fun turn(vararg degrees: Double) = drag(main, degrees.map { d -> Math.toRadians(d).let { cx + r * Math.sin(it) to cy - r * Math.cos(it) } })
        // A quarter turn from straight up sets exactly 90°.
        turn(0.0, 90.0)
        assertEquals(90.0, supply.rotaryAngle, 0.0)
        // 12 V × 90°/210° across 10 Ω
        waitUntil { kotlin.math.abs(main.wires[0].current) > 0.1 }
        // 12 × 90 / 210 = 5.14 V, and 5.14 V / 10 Ω gives about 0.514 A.
        assertEquals(12.0 * 90 / 210 / 10, kotlin.math.abs(main.wires[0].current), 1e-3)

        // back to 0, then more than half a turn in one drag
        turn(90.0, 0.0)
        // The angle keeps accumulating past 180° instead of wrapping. Each step between points is
        // at most 90°.
        turn(0.0, 90.0, 150.0, 180.0, 195.0)
        assertEquals(195.0, supply.rotaryAngle, 0.0)
        waitUntil { kotlin.math.abs(main.wires[0].current) > 1.0 }
        // 12 × 195 / 210 = 11.14 V, and over 10 Ω that gives about 1.114 A, which is why the wait
        // above looks for more than 1 A.
        assertEquals(12.0 * 195 / 210 / 10, kotlin.math.abs(main.wires[0].current), 1e-3)
    }

    /**
     * Moving the rheostat's slider changes how much of the coil lies in the circuit. The slider's
     * tap is drawn, hit-tested and wired at the same spot.
     */
    @Test fun theRheostatsSliderCarriesItsTapsAndSetsTheCurrent() {
        val main = launchUnlocked(server)
        val battery = addFromPalette(main, "电源", "干电池", 200.0)
        val rheostat = addFromPalette(main, "滑动变阻器", "20欧滑动变阻器", 650.0)
        // Battery to terminal 0 and back from terminal 2, so the current runs through the coil up
        // to the slider.
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, rheostat, 0), wire(rheostat, 2, battery, 1)))
        // 3 V across the part of the 20 Ω coil left of the slider, at first half of it
        waitUntil { main.wires.size == 2 && kotlin.math.abs(main.wires[0].current) > 0.1 }
        // With the slider at half, 10 Ω of the coil is in the loop: 3 V / 10 Ω = 0.3 A.
        assertEquals(0.3, kotlin.math.abs(main.wires[0].current), 1e-3)

        val thumb = rheostat.functionalLayers.single { it.originalName == "dh-td((20,22),(128,22))" }
        val start = ComponentRenderer.getLayerBounds(rheostat, thumb).let { (it.left + it.right) / 2 to (it.top + it.bottom) / 2 }
        // 27 layer units scaled to the screen is the drag that moves the slider by a quarter of
        // its travel, from 0.5 to 0.75.
        val quarter = 27 * rheostat.scaleFactorX * rheostat.displayScale
        // Includes a halfway point, so the slider is moved through a real move sequence rather
        // than jumping straight to the end.
        drag(main, listOf(start, start.first + quarter / 2 to start.second, start.first + quarter to start.second))
        assertEquals(0.75, thumb.percent!!, 1e-6)
        waitUntil { kotlin.math.abs(main.wires[0].current) < 0.25 }
        // At 0.75, 15 Ω is in the loop: 3 V / 15 Ω = 0.2 A.
        assertEquals(0.2, kotlin.math.abs(main.wires[0].current), 1e-3)
        // the thumb and the tap it carries are hit where they are drawn, and wires meet them there
        for (layer in listOf(thumb, rheostat.functionalLayers.single { it.originalName == "dh-child(1)" })) {
            // Bounds are where the layer is drawn and hit, and the anchor is where wires attach.
            // They must agree within half a pixel after the move.
            val bounds = ComponentRenderer.getLayerBounds(rheostat, layer)
            val anchor = ComponentRenderer.getLayerAnchor(rheostat, layer.layerIndex)
            assertEquals((bounds.left + bounds.right) / 2, anchor.x, 0.5)
            assertEquals((bounds.top + bounds.bottom) / 2, anchor.y, 0.5)
        }
    }

    /**
     * Once the switch closes, the bell alternates between struck and resting at the period set on
     * the interval slider, and it plays its ringing sound. With the switch open it stays silent
     * and does not move.
     */
    @Test fun aClosedBellRingsAtTheSlidersPeriodAndAnOpenOneIsSilent() {
        val main = launchUnlocked(server)
        // Robolectric gives every sound loaded from an asset descriptor the id 0; "lin" is loaded by path so its playing shows.
        val pool = main.soundManager.soundPool!!
        // Replaces the app's id for "lin" with one loaded by path, so the shadow pool can tell
        // whether that sound was played.
        main.soundManager.soundIds["lin"] = pool.load("sound/lin.wav", 1)
        // The seek bar's 300 sets the 300 ms period checked below.
        main.findViewById<SeekBar>(R.id.seekBlinkInterval).progress = 300
        val battery = addFromPalette(main, "电源", "干电池", 200.0)
        val switch = addFromPalette(main, "开关", "单刀开关", 450.0)
        val bell = addFromPalette(main, "电铃", "电铃", 700.0)
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, switch, 0), wire(switch, 1, bell, 0), wire(bell, 1, battery, 1)))
        waitUntil { main.wires.size == 3 && !main.refreshing }
        // Over a second with the switch open the bell never strikes.
        assertTrue(ringFor(main, 1000).isEmpty())
        assertEquals(0, bell.visibleToggleGroup)
        assertFalse(shadowOf(pool).wasPathPlayed("sound/lin.wav"))

        // Closes the switch; the following refresh makes the solver take the change into account.
        switch.visibleToggleGroup = 1
        main.canvasView.onCircuitRefresh!!.invoke()
        // the hammer strikes (group 1, which opens the bell's circuit) and falls back after 300 ms each time
        val strikes = ringFor(main, 2000)
        // At least two complete strikes within 2 s show the bell repeating rather than striking
        // once.
        assertTrue(strikes.size >= 2)
        // Each strike lasts the 300 ms period, within 60 ms, which allows for the 17 ms polling
        // steps and the solve tick.
        strikes.forEach { assertEquals(300.0, it.toDouble(), 60.0) }
        // The path check works only because of the path-loaded id set at the start.
        assertTrue(shadowOf(pool).wasPathPlayed("sound/lin.wav"))
    }

    /**
     * A bulb driven above its rated current burns out and then opens the circuit. It stays broken
     * and shows its broken layer.
     */
    @Test fun anOverloadedBulbBreaksAndThenCarriesNoCurrent() {
        val main = launchUnlocked(server)
        val battery = addFromPalette(main, "电源", "学生电源", 250.0)
        // "battery" here holds the adjustable supply, whose knob angle sets the voltage.
        val bulb = addFromPalette(main, "灯泡", "小灯泡0.3A", 650.0)
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, bulb, 0), wire(bulb, 1, battery, 1)))
        // 12 V × 60°/210° across the bulb's 10 Ω is 0.34 A, over its rated 0.3 A
        battery.rotaryAngle = 60.0
        // Re-solves the circuit after the knob angle has been set directly on the model.
        main.canvasView.onCircuitRefresh!!.invoke()
        // The bulb is first marked broken. Only after that do the wire and the bulb drop to zero
        // current.
        waitUntil { bulb.broken }
        waitUntil { main.wires[0].current == 0.0 && bulb.currentAbs == 0.0 }
        // 600 ms more of looper time shows that the broken bulb does not recover on later solve
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(0.0, main.wires[0].current, 0.0)
        // The layer named "bad" is among the visible layers once the bulb has failed.
        assertTrue(bulb.getVisibleLayerIndices().contains(bulb.functionalLayers.single { it.originalName == "bad" }.layerIndex))
    }

    /** One finger on the bench: down at the first point, moved through the others, up at the last. */
    private fun drag(main: MainActivity, points: List<Pair<Double, Double>>) {
        // Every event shares the same down time and event time, which is enough for the canvas to
        // treat them as one gesture.
        val t = SystemClock.uptimeMillis()
        // The first point is the finger going down. Every later point, including the last, is sent
        // as a move.
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // metaState 0: no modifier keys are held.
            main.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x.toFloat(), y.toFloat(), 0))
        }
        val (x, y) = points.last()
        // The up event repeats the last point, so the gesture ends where it moved to.
        main.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
    }

    /** Runs the app for about ms milliseconds of its clock and returns how long each strike (toggle group 1) of the bell lasted. */
    private fun ringFor(main: MainActivity, ms: Long): List<Long> {
        // Looks the bell up by its sub-category. single() fails the test unless exactly one bell
        // is on the bench.
        val bell = main.components.single { it.subCategory == "电铃" }
        val spans = mutableListOf<Long>()
        // −1 means no strike is in progress; any other value is the time the current strike was
        // first seen.
        var struckAt = -1L
        // The run length is measured with System.currentTimeMillis, while each step advances the
        // looper by 17 ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
            val now = System.currentTimeMillis()
            // A strike begins at the first poll that sees group 1. Its length is therefore
            // accurate only to about one poll step.
            if (bell.visibleToggleGroup == 1 && struckAt < 0) struckAt = now
            // A strike ends at the first poll that sees any other group. A strike still in
            // progress when time runs out is not counted.
            if (bell.visibleToggleGroup != 1 && struckAt >= 0) { spans += now - struckAt; struckAt = -1 }
            // A short real sleep gives off-main-thread work a chance to run between polls.
            Thread.sleep(2)
        }
        return spans
    }
}
