/*
 * Drives the app from its launcher under Robolectric on a wide landscape screen. It covers
 * start-up, the first-run consent dialog, the category tree and palette, and circuits solved on
 * the bench. Each test starts the local LabServer first. It then gets a ready MainActivity from
 * launch or launchUnlocked, adds parts with addFromPalette and connects them with wire. waitUntil
 * turns the main looper until the app's solve has caught up. The helpers after the class are
 * top-level so the other test classes in this package can reuse them.
 */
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
import com.zalvaro.laboratory.model.PaletteItem
import com.zalvaro.laboratory.model.Point
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.service.AccountHelper
import com.zalvaro.laboratory.service.PcUnlockManager
import com.zalvaro.laboratory.service.startStandIns
import com.zalvaro.laboratory.ui.MainActivity
import com.zalvaro.laboratory.ui.StartupActivity
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Properties
import javax.crypto.spec.SecretKeySpec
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

/** The app from its launcher: start-up, first-run consent, category tree and palette, and solved circuits on the bench. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppStartTest {
    /**
     * Set before every test and stopped after it, so each test gets its own server state, such as
     * granted paid time.
     */
    private lateinit var server: LabServer

    /**
     * The server is started before any activity is launched, because start-up talks to it.
     */
    @Before fun setUp() { server = startStandIns() }
    @After fun tearDown() { server.stop() }

    /**
     * A fresh start shows one root category with its default sub-category selected, no error
     * overlay, and a palette of three parts.
     */
    @Test fun startupLoadsTheTreeAndHidesTheSkeleton() {
        val main = launch()
        // Reads the tree from the activity's model, not from the list view, so the check does not
        // depend on whether the tree is expanded.
        assertEquals(listOf("基本电路"), main.categoryTree.map { it.name })
        assertEquals("电源", main.selectedSubCategory)
        assertEquals(View.GONE, main.initErrorOverlay.visibility)
        assertEquals(3, main.findViewById<GridView>(R.id.paletteGrid).adapter.count)
    }

    /**
     * On a first run, declining the consent dialog finishes the activity. The agreement is then
     * still unrecorded, so a second launch shows the dialog again.
     */
    @Test fun consentAppearsOnFirstRunDecliningClosesAndAgreeingNeedsTheCheckBox() {
        val first = launch()
        // Searches the dialog's whole view tree for its decline button, because the buttons sit in
        // a custom layout rather than in the standard dialog button slots.
        descendants(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "不同意" }.performClick()
        assertTrue(first.isFinishing)

        val main = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val views = descendants(dialog.window!!.decorView)
        val agree = views.filterIsInstance<Button>().first { it.text == "同意" }
        // The agree button stays disabled until the dialog's single check box is ticked.
        assertFalse(agree.isEnabled)
        views.filterIsInstance<CheckBox>().single().performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(dialog.isShowing)
        // Agreeing persists "agreed" in the "privacy" preferences, which is what keeps later
        // launches from showing the dialog.
        assertTrue(main.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("agreed", false))
    }

    /**
     * A sub-category the user may open fills the palette, and a tap on a part adds it to the
     * bench. A tap on a part from a locked sub-category only shows an unlock toast.
     */
    @Test fun aFreeSubCategoryFillsThePaletteAndATapPutsItOnTheBench() {
        val main = launch()
        val tree = main.findViewById<ListView>(R.id.categoryList)
        // Tapping the root row expands it, so the list then holds the root and its sub-category
        // rows.
        tree.adapter.getView(0, null, tree).performClick()
        assertEquals(9, tree.adapter.count)
        // Row 3 is the resistor sub-category, which is open without payment.
        tree.adapter.getView(3, null, tree).performClick()
        assertEquals("定值电阻", main.selectedSubCategory)
        val grid = main.findViewById<GridView>(R.id.paletteGrid)
        grid.adapter.getView(0, null, grid).performClick()
        // Adding a part completes asynchronously, so the count is polled rather than checked at
        // once.
        waitUntil { main.components.size == 1 }
        assertEquals("10欧电阻", main.components[0].psdFileName)

        // Row 4 is locked on a plain launch: its part is refused with a toast, and the bench still
        // holds only the resistor.
        tree.adapter.getView(4, null, tree).performClick()
        grid.adapter.getView(0, null, grid).performClick()
        // The toast text is only checked for containing the phrase, because the full message also
        // names the part.
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("需解锁") == true }
        assertEquals(1, main.components.size)
    }

    /**
     * A series loop of battery, switch, ammeter and 10 Ω resistor, with a voltmeter across the
     * resistor. While the switch is open no current flows and the needles rest. Once it closes, 3
     * V over 10 Ω gives 0.3 A.
     */
    @Test fun closingTheSwitchGivesCurrentThatTheMetersRead() {
        val main = launchUnlocked(server)
        val battery = addFromPalette(main, "电源", "干电池", 150.0)
        val switch = addFromPalette(main, "开关", "单刀开关", 350.0)
        val ammeter = addFromPalette(main, "电表", "电流表", 550.0)
        val resistor = addFromPalette(main, "定值电阻", "10欧电阻", 750.0)
        val voltmeter = addFromPalette(main, "电表", "电压表", 750.0, 500.0)
        // battery → switch → ammeter (in at +0.6A, out at -) → resistor → battery; the voltmeter's 15 V range across the resistor
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, switch, 0), wire(switch, 1, ammeter, 1),
            wire(ammeter, 0, resistor, 0), wire(resistor, 1, battery, 1), wire(resistor, 0, voltmeter, 2), wire(resistor, 1, voltmeter, 0)))
        // Waits for all six wires to be taken in and for any refresh in progress to finish before
        // reading currents.
        waitUntil { main.wires.size == 6 && !main.refreshing }
        // Checks the first wire (battery to switch) only after the circuit has settled, since the
        // switch starts open.
        assertEquals(0.0, main.wires[0].current, 1e-9)
        assertEquals(0.0, needle(ammeter), 0.0)

        // Toggle group 1 is the closed position of the single-pole switch. The change only takes
        // effect after the refresh below.
        switch.visibleToggleGroup = 1
        // Asks the canvas to re-solve the circuit with the new switch state.
        main.canvasView.onCircuitRefresh!!.invoke()
        waitUntil { kotlin.math.abs(main.wires[0].current) > 0.1 && needle(voltmeter) > 0.0 }
        // The absolute value is checked because the sign of a wire's current follows the wire's
        // direction.
        assertEquals(0.3, kotlin.math.abs(main.wires[1].current), 1e-3)
        // 0.3 A of the 0.6 A range is half of the needle's 90°; 3 V of 15 V is a fifth
        assertEquals(45.0, needle(ammeter), 0.5)
        // 3 V of the voltmeter's 15 V range is 3/15 × 90° = 18°. Each meter runs within its range,
        // so none is marked broken.
        assertEquals(18.0, needle(voltmeter), 0.5)
        assertFalse(ammeter.broken || voltmeter.broken || resistor.broken)
    }

    /**
     * The relay's coil is fed from the adjustable supply, and its contact switches the battery
     * onto the resistor. Below the 0.1 A trigger current the contact rests on terminal 1. Above
     * it, the contact moves to terminal 2.
     */
    @Test fun theRelaySwitchesItsContactAboveItsTriggerCurrent() {
        val main = launchUnlocked(server)
        val supply = addFromPalette(main, "电源", "学生电源", 150.0)
        val relay = addFromPalette(main, "继电器", "继电器触发电流0.1安培", 450.0)
        val battery = addFromPalette(main, "电源", "干电池", 750.0)
        val resistor = addFromPalette(main, "定值电阻", "10欧电阻", 750.0, 500.0)
        // the coil (11 - 12, 20 Ω) on the adjustable supply; the battery and resistor through the contact 0 - 2
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(supply, 0, relay, 3), wire(relay, 4, supply, 1),
            wire(battery, 0, relay, 0), wire(relay, 2, resistor, 0), wire(resistor, 1, battery, 1)))
        // 12 V × 30°/210° over 20 Ω is 0.086 A: the contact rests on 1
        supply.rotaryAngle = 30.0
        // Re-solves the circuit after the knob angle has been set directly on the model.
        main.canvasView.onCircuitRefresh!!.invoke()
        // Waits for the coil current to reach about 0.086 A with the contact still on terminal 1.
        waitUntil { relay.visibleToggleGroup == 1 && relay.currentAbs > 0.08 }
        // A further 600 ms of looper time shows that the contact holds its position rather than
        // flipping on a later solve tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(1, relay.visibleToggleGroup)
        // Wire 3 runs from contact 2 to the resistor, so it carries nothing while the contact
        // rests on 1.
        assertEquals(0.0, main.wires[3].current, 1e-9)

        // at 45° the coil carries 0.129 A: the contact moves to 2 and the resistor gets the battery's 0.3 A
        supply.rotaryAngle = 45.0
        // At 45° the coil draws 12 × 45 / 210 / 20 ≈ 0.129 A, which is above the 0.1 A trigger.
        main.canvasView.onCircuitRefresh!!.invoke()
        waitUntil { relay.visibleToggleGroup == 2 && kotlin.math.abs(main.wires[3].current) > 0.1 }
        // With the contact on 2, the resistor gets 3 V / 10 Ω = 0.3 A from the battery.
        assertEquals(0.3, kotlin.math.abs(main.wires[3].current), 1e-3)
    }

    /**
     * Returns the meter's needle angle from its single auto-rotating layer. It throws if the layer
     * has never been given an angle.
     */
    private fun needle(meter: ComponentModel) =
        meter.functionalLayers.single { it.funcType == LayerFuncType.AUTO_ROTATE }.currentAutoAngle!!

    /**
     * Collects v and everything below it, depth first, with each group listed before its children.
     */
    private fun descendants(v: View): List<View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else listOf(v)
}

/** Starts the app from its launcher and waits until start-up has finished. */
fun launch(): MainActivity {
    // The splash screen is built first because only its start intent tells which activity comes
    // next.
    val splash = Robolectric.buildActivity(StartupActivity::class.java).setup()
    // One second of looper time lets the splash's delayed hand-off run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // Takes the intent the splash started and checks that it targets MainActivity before building
    // that activity from it.
    val next = shadowOf(splash.get()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertTrue(splash.get().isFinishing)
    // Builds MainActivity from the very intent the splash started, so any extras it carries are
    // kept.
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    // The skeleton overlay hides once start-up loading is done, and that is the point at which the
    // tree and palette can be read.
    waitUntil { main.skeletonOverlay.visibility == View.GONE }
    return main
}

/**
 * Opens the paid sub-categories the way a paying user has them: the back-end stand-in grants the anonymous
 * account paid time (the start-up entitlement check reads it) and the paid asset key is in the unlock cache.
 */
fun launchUnlocked(server: LabServer): MainActivity {
    // Grants paid time ending 86,400,000 ms (one day) from now to the account id the app itself
    // reports, so the grant matches what start-up looks up.
    server.grantTimeLimit(AccountHelper.getAnonId(), System.currentTimeMillis() + 86_400_000L)
    // The paid asset key is read as Base64 from a properties file under the working directory.
    val keys = Properties().apply { File("stubs/host/asset-keys.properties").reader().use { load(it) } }
    // The key is placed into the unlock cache before launch, so start-up finds it without fetching
    // it.
    PcUnlockManager.cachedKey = SecretKeySpec(Base64.getDecoder().decode(keys.getProperty("paid")), "AES")
    PcUnlockManager.keyExpiry = 0L
    // Returns only after the activity has dropped its restricted state, so paid sub-categories can
    // be used at once.
    return launch().also { main -> waitUntil { !main.isRestricted } }
}

/** Taps the named part in the sub-category's palette and puts it on the bench at (x, y). */
fun addFromPalette(main: MainActivity, sub: String, name: String, x: Double, y: Double = 300.0): ComponentModel {
    // Selects the sub-category on the model and rebuilds the palette, without going through the
    // tree. This works whether or not the tree is expanded.
    main.selectedSubCategory = sub
    main.updatePaletteItems()
    val grid = main.findViewById<GridView>(R.id.paletteGrid)
    val count = main.components.size
    // Finds the part by its palette name. single() fails the test if the name is missing or
    // appears twice.
    val index = (0 until grid.adapter.count).single { (grid.adapter.getItem(it) as PaletteItem).name == name }
    grid.adapter.getView(index, null, grid).performClick()
    // The count is taken before the tap, so the wait ends exactly when the new part has been
    // added.
    waitUntil { main.components.size > count }
    // The new part is the last in the list. Its position is set after adding; y defaults to 300.
    return main.components.last().also { it.posX = x; it.posY = y }
}

/** A bench wire between two terminal layers. */
fun wire(a: ComponentModel, layerA: Int, b: ComponentModel, layerB: Int) =
    WireData(id = IdCounter.counter++, startCompId = a.id, startLayer = layerA, endCompId = b.id, endLayer = layerB,
        points = mutableListOf(Point(), Point()), startFunctionalLayer = layerA, endFunctionalLayer = layerB)

/** Runs the main looper, with its clock moving as in the app (so the 200 ms solve tick runs), until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // Gives up after 500 rounds, that is 10 s of looper time, and then fails the test.
    repeat(500) {
        // Moves the main looper's clock forward 20 ms and runs whatever falls due, such as the
        // solve tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // A real 10 ms sleep gives work running off the main thread wall-clock time before the
        // next check.
        Thread.sleep(10)
    }
    // Reaching this line means the condition never held within the 500 rounds.
    fail("condition not reached")
}
