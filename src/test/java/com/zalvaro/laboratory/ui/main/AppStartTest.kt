package com.zalvaro.laboratory.ui.main

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ListView
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.manager.IdCounter
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.Point
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.service.startStandIns
import com.zalvaro.laboratory.ui.MainActivity
import com.zalvaro.laboratory.ui.StartupActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.LabServer

/** The app from its launcher: start-up, first-run consent, category tree and palette, and a solved circuit on the bench. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppStartTest {
    private lateinit var server: LabServer

    @Before fun setUp() { server = startStandIns() }
    @After fun tearDown() { server.stop() }

    @Test fun startupLoadsTheTreeAndHidesTheSkeleton() {
        val main = launch()
        assertEquals(listOf("基本电路"), main.categoryTree.map { it.name })
        assertEquals("电源", main.selectedSubCategory)
        assertEquals(View.GONE, main.initErrorOverlay.visibility)
        assertEquals(1, main.findViewById<GridView>(R.id.paletteGrid).adapter.count)
    }

    @Test fun consentAppearsOnFirstRunDecliningClosesAndAgreeingNeedsTheCheckBox() {
        val first = launch()
        descendants(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "不同意" }.performClick()
        assertTrue(first.isFinishing)

        val main = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val views = descendants(dialog.window!!.decorView)
        val agree = views.filterIsInstance<Button>().first { it.text == "同意" }
        assertFalse(agree.isEnabled)
        views.filterIsInstance<CheckBox>().single().performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(main.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("agreed", false))
    }

    @Test fun aFreeSubCategoryFillsThePaletteAndATapPutsItOnTheBench() {
        val main = launch()
        val tree = main.findViewById<ListView>(R.id.categoryList)
        tree.adapter.getView(0, null, tree).performClick()
        assertEquals(5, tree.adapter.count)
        tree.adapter.getView(3, null, tree).performClick()
        assertEquals("定值电阻", main.selectedSubCategory)
        val grid = main.findViewById<GridView>(R.id.paletteGrid)
        grid.adapter.getView(0, null, grid).performClick()
        waitUntil { main.components.size == 1 }
        assertEquals("10欧电阻", main.components[0].psdFileName)

        tree.adapter.getView(4, null, tree).performClick()
        grid.adapter.getView(0, null, grid).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("需解锁") == true }
        assertEquals(1, main.components.size)
    }

    @Test fun closingTheSwitchGivesCurrentAndOverCurrentBreaksAPart() {
        val main = launch()
        val battery = addFromPalette(main, "电源", "干电池", 200.0)
        val switch = addFromPalette(main, "开关", "单刀开关", 450.0)
        val resistor = addFromPalette(main, "定值电阻", "10欧电阻", 700.0)
        val wires = listOf(wire(battery, 0, switch, 0), wire(switch, 1, resistor, 0), wire(resistor, 1, battery, 1))
        main.canvasView.onWiresChanged!!.invoke(wires)
        waitUntil { main.wires.size == 3 && !main.gridVisible }
        assertEquals(0.0, main.wires[0].current, 1e-9)

        resistor.currentsMax = 0.2
        switch.visibleToggleGroup = 1
        main.canvasView.onCircuitRefresh!!.invoke()
        waitUntil { kotlin.math.abs(main.wires[0].current) > 0.1 }
        assertEquals(0.3, kotlin.math.abs(main.wires[1].current), 1e-3)
        assertTrue(resistor.broken)
        assertFalse(battery.broken)
    }

    private fun addFromPalette(main: MainActivity, sub: String, name: String, x: Double): ComponentModel {
        main.selectedSubCategory = sub
        main.updatePaletteItems()
        val grid = main.findViewById<GridView>(R.id.paletteGrid)
        val count = main.components.size
        grid.adapter.getView(0, null, grid).performClick()
        waitUntil { main.components.size > count }
        return main.components.last().also { it.posX = x; it.posY = 300.0 }
    }

    private fun wire(a: ComponentModel, layerA: Int, b: ComponentModel, layerB: Int) =
        WireData(id = IdCounter.counter++, startCompId = a.id, startLayer = layerA, endCompId = b.id, endLayer = layerB,
            points = mutableListOf(Point(), Point()), startFunctionalLayer = layerA, endFunctionalLayer = layerB)

    private fun descendants(v: View): List<View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else listOf(v)
}

/** Starts the app from its launcher and waits until start-up has finished. */
fun launch(): MainActivity {
    val splash = Robolectric.buildActivity(StartupActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val next = shadowOf(splash.get()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertTrue(splash.get().isFinishing)
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    waitUntil { main.skeletonOverlay.visibility == View.GONE }
    return main
}

/** Runs the main looper, with its clock moving as in the app (so the 200 ms solve tick runs), until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}
