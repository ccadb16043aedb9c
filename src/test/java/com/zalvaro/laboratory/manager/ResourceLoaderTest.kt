/*
 * Each test starts the local server and initialises ResourceLoader with the app context, then
 * stops the server afterwards. The tree test reads categories and a thumbnail without any key. The
 * other two first fetch the AES key with loadAesKey, then build ComponentModels from layer assets
 * and check parsed layers, terminals and resistive links. The last test shows a component the
 * fetched key cannot open failing to load its layers while its model is still built.
 */
package com.zalvaro.laboratory.manager

import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.ElectricalConnection
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.TerminalType
import com.zalvaro.laboratory.service.appContext
import com.zalvaro.laboratory.service.startStandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LabServer

/** The palette's assets: the category tree, free components opened with the key from the cloud stand-in, paid ones refused. */
@RunWith(RobolectricTestRunner::class)
class ResourceLoaderTest {
    private lateinit var server: LabServer
    /**
     * This is the asset folder of the single top category. The trailing slash lets sub-category
     * names be appended directly.
     */
    private val base = "images/基本电路/"

    @Before fun setUp() {
        // The server is started before ResourceLoader.init and stopped in tearDown, so each test
        // gets its own.
        server = startStandIns()
        ResourceLoader.init(appContext())
    }

    @After fun tearDown() { server.stop() }

    @Test
    fun categoryTreeLoadsFromAssets() {
        val tree = ResourceLoader.loadCategoryTree(appContext())
        // Exactly one top category is expected.
        assertEquals(listOf("基本电路"), tree.map { it.name })
        val subs = tree[0].children
        // List equality compares position by position, so this also fixes the order of the
        // sub-categories.
        assertEquals(listOf("\u7535\u6e90", "\u5f00\u5173", "\u5b9a\u503c\u7535\u963b", "灯泡", "滑动变阻器", "电表", "继电器", "电铃"),
            subs.map { it.name })
        // Only the first component of each of the first four sub-categories is checked.
        assertEquals(listOf("干电池", "单刀开关", "10欧电阻", "小灯泡0.3A"), subs.take(4).map { it.children.first().name })
        // Thumbnails are plain PNGs, so even a paid one shows without a key.
        assertEquals(48, ResourceLoader.loadBitmap(base + "灯泡/小灯泡0.3A.png", false).width)
    }

    @Test
    fun freeComponentsLoadIntoModelsThatFollowTheirLayerNames() {
        // loadAesKey suspends, so runBlocking waits for it; true means a key was obtained.
        assertTrue(runBlocking { ResourceLoader.loadAesKey(appContext()) })
        // Every model gets the same last four numbers; the 240 by 240 is the box the design is
        // fitted into.
        fun load(sub: String, name: String) = ComponentModel.createFromLayers(base + sub, name, 300.0, 200.0, 240.0, 240.0)
        // Maps each connection's layer indexes to layer names, so the expectations read as two
        // names and a resistance.
        fun ComponentModel.links() = getElectricalConnections().map {
            Triple(functionalLayers[it.fromLayerIndex].originalName, functionalLayers[it.toLayerIndex].originalName, it.resistance)
        }

        val cell = load("\u7535\u6e90", "干电池")
        assertEquals(listOf("DC(+3V)", "DC(-)", "body"), cell.functionalLayers.map { it.originalName })
        // The body layer has no terminal type, which is why only two terminals follow.
        assertEquals(listOf(TerminalType.DC_POS, TerminalType.DC_NEG, null), cell.functionalLayers.map { it.terminalType })
        // The 3 volts come from the +3V in the layer name.
        assertEquals(3.0, cell.functionalLayers[0].params.fixedVoltage)
        assertEquals(listOf("+3V", "-"), cell.terminals.map { it.localId })
        assertTrue(cell.bitmaps.all { it != null })
        // A battery alone has no resistive links between its terminals.
        assertEquals(emptyList<ElectricalConnection>(), cell.getElectricalConnections())

        // The switch closes left-right only while toggle group 1 is shown.
        val switch = load("\u5f00\u5173", "单刀开关")
        assertEquals(listOf("xn(left)", "xn(right)", "dh-xz(1)", "dh-xz(0)", "base"), switch.functionalLayers.map { it.originalName })
        assertEquals(listOf("left", "right"), switch.terminals.map { it.localId })
        // No links exist while toggle group 0 is the one shown.
        assertEquals(emptyList<Any>(), switch.links())
        // Index 3 is dh-xz(0) and index 2 is dh-xz(1), so group 0 is shown by default.
        assertTrue(switch.getVisibleLayerIndices().let { 3 in it && 2 !in it })
        switch.visibleToggleGroup = 1
        // With group 1 shown, left and right join through 0.001 Ω.
        assertEquals(listOf(Triple("xn(left)", "xn(right)", 0.001)), switch.links())

        val resistor = load("\u5b9a\u503c\u7535\u963b", "10欧电阻")
        // Layer 3 is the numd layer that carries the resistance.
        assertEquals(LayerFuncType.NUM_D, resistor.functionalLayers[3].funcType)
        // its middle tap splits the 10 Ω in two
        assertEquals(listOf(Triple("xn(left)", "dh-child(1)", 5.0), Triple("dh-child(1)", "xn(right)", 5.0)), resistor.links())
        // 120x40 design px fitted into 240x240: scale 2, terminals scaled with it.
        assertEquals(240.0, resistor.canvasWidth, 0.0)
        // The first terminal sits at 6,20 in design pixels, which doubles to 12,40.
        assertEquals(listOf(12.0, 40.0), resistor.terminals[0].let { listOf(it.localX, it.localY) })
    }

    @Test
    fun paidComponentIsRefusedWithoutThePaidKey() {
        assertTrue(runBlocking { ResourceLoader.loadAesKey(appContext()) })
        // runCatching keeps the exception so its type can be checked instead of failing the test.
        val refused = runCatching { ResourceLoader.loadLayersConfig(base + "灯泡", "小灯泡0.3A") }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
        // The model then falls back to a bare 80x80 box.
        val lamp = ComponentModel.createFromLayers(base + "灯泡", "小灯泡0.3A", 0.0, 0.0, 80.0, 80.0)
        // The fallback model has no layers at all.
        assertEquals(0, lamp.functionalLayers.size)
        // currentsMax still reads 0.3, matching the 0.3A in the component's name.
        assertEquals(0.3, lamp.currentsMax)
    }
}
