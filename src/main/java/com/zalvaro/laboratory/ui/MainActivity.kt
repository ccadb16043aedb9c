/*
 * Runs the main screen of a circuit-building lab. It binds the layout's views and listeners, then
 * keeps a loop going that re-solves the circuit and redraws the canvas. Data flows from the shared
 * components and wires lists into CircuitSolver.solve. The resulting snapshot's branch currents
 * and node voltages are written back as wire currents, internal currents, relay state, broken
 * flags, needle angles and recorded samples, and the canvas then gets fresh copies. The category
 * tree loaded by initConfig feeds the category list and the palette grid, steered by
 * selectedCategory, selectedSubCategory and expandedCategory. Three tasks are posted to
 * mainHandler in onCreate and onResume, removed in onPause and cleared with the sound pool in
 * onDestroy.
 */
package com.zalvaro.laboratory.ui

import locator.ServiceLocator
import seekbar.BlinkIntervalListener
import insets.InsetsListener
import base.HostActivity
import consent.PrivacyConsentDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.manager.CategoryNode
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.PaletteItem
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.TerminalType
import com.zalvaro.laboratory.ui.canvas.CircuitCanvasView
import com.zalvaro.laboratory.ui.canvas.CircuitDiagramView
import com.zalvaro.laboratory.ui.canvas.ComponentRenderer
import com.zalvaro.laboratory.manager.AudioManager
import com.zalvaro.laboratory.manager.ComponentRecord
import com.zalvaro.laboratory.manager.DataPoint
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.solver.CircuitSolver
import com.zalvaro.laboratory.ui.palette.CategoryTreeAdapter
import com.zalvaro.laboratory.ui.palette.ComponentPaletteAdapter
import com.zalvaro.laboratory.ui.palette.TreeItem
import com.zalvaro.laboratory.ui.refreshCircuit as refreshCircuitBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class MainActivity : HostActivity() {

    /**
     * Set to true only in initConfig's finally block; until then onResume does not post initTask,
     * so the first post comes from initConfig itself.
     */
    private var configLoaded: Boolean = false

    /**
     * Read by applyResponsiveLayout: when true the full right panel is shown and the narrow strip
     * hidden, and when false the reverse, so exactly one of the two is visible.
     */
    @JvmField var panelOpen: Boolean = true

    private lateinit var rightPanel: LinearLayout
    private lateinit var panelStrip: LinearLayout
    private lateinit var panelContent: LinearLayout
    private lateinit var paletteColumn: LinearLayout
    // 面板展开/收起按钮
    private lateinit var togglePanelBtn: ImageButton
    private lateinit var togglePanelStripBtn: ImageButton

    /**
     * Made visible in onCreate before the startup checks launch, and holds the inflated skeleton
     * layout.
     */
    lateinit var skeletonOverlay: FrameLayout
    private lateinit var bottomBar: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var btnRetryInit: Button
    lateinit var initErrorOverlay: View
    lateinit var tvInitError: TextView

    private lateinit var rootLayout: LinearLayout
    private lateinit var leftColumn: LinearLayout

    private lateinit var canvasArea: LinearLayout


    /**
     * Receives the components and wires lists; doRefreshCircuit replaces them with toList copies
     * after each solve before invalidating.
     */
    lateinit var canvasView: CircuitCanvasView
    lateinit var diagramContainer: FrameLayout
    var diagramView: CircuitDiagramView? = null

    @JvmField var simTime: Double = 0.0
    @JvmField var refreshing: Boolean = false

    /**
     * When true, applyResponsiveLayout gives the diagram container a 3-to-4 share beside the
     * canvas, and doRefreshCircuit launches a topology sync after each successful solve.
     */
    var diagramVisible: Boolean = false

    /**
     * The narrow state last applied to the bell-period row, compared in applyResponsiveLayout so
     * the row is rebuilt only when the state flips; starting false means a wide first layout
     * leaves the row as inflated.
     */
    private var narrowScreen: Boolean = false

    var selectedCategory: String = ""

    /**
     * Gates the sampling block at the end of doRefreshCircuit.
     */
    @JvmField var recordingEnabled: Boolean = false
    /**
     * Origin for the elapsed seconds stored in each DataPoint.
     */
    @JvmField var startTimeMillis: Long = 0L

    /**
     * A value of -1 means no sample yet, so the first refresh after recording starts samples at
     * once instead of waiting 100 ms.
     */
    @JvmField var lastSampleTime: Long = -1L

    var selectedSubCategory: String = ""

    /**
     * doRefreshCircuit returns before doing anything while either size is zero or negative, so
     * nothing is solved before the canvas reports a size.
     */
    var canvasWidth: Double = 0.0
    var canvasHeight: Double = 0.0

    /**
     * The shared circuit state that the canvas listeners and doRefreshCircuit work on; the solver
     * reads both lists on each refresh.
     */
    @JvmField val components = ArrayList<ComponentModel>()
    @JvmField val wires = ArrayList<WireData>()

    private val solver: CircuitSolver = CircuitSolver("")
    /**
     * One shared AudioManager instance; onDestroy releases its pool and resets its ids and loaded
     * flag.
     */
    @JvmField val soundManager: AudioManager = AudioManager.instance
    private var snapToGrid: Boolean = true
    /** The current above which the bell switches. */
    @JvmField var currentThreshold: Double = 0.001
    @JvmField var statusMessage: String = ""

    private var refreshRate: Int = 50

    @JvmField val lookupCache = LinkedHashMap<Int, StateEntry>()

    /**
     * Every task in this class is posted to this main-looper handler, so
     * removeCallbacksAndMessages(null) in onDestroy drops all of them at once.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** The last account notice shown, so each notice is shown once. */
    @JvmField var lastNotice: String? = null

    /** How long the bell holds each state (the bell-period slider). */
    @JvmField var toggleHoldMillis: Long = 500L

    /** The entitlement state that checkEntitlementStatus writes: restricted users get the free sub-categories only. */
    @get:JvmName("isEntitlementRestricted")
    var isRestricted: Boolean = true
    var allowedCategoryCount: Int = 3

    /**
     * The three tasks differ only by the integer passed with the activity. Each post in this class
     * is preceded by removeCallbacks for the same task, so those calls never leave two copies
     * queued. frameTask runs 17 ms after onCreate or onResume.
     */
    private val frameTask = MainRunnable(this, 2)
    /**
     * Posted 500 ms after onCreate and after each onResume.
     */
    private val refreshTask = MainRunnable(this, 0)

    /**
     * Posted 200 ms after initConfig finishes, and again on each resume once configLoaded is true.
     */
    private val initTask = MainRunnable(this, 1)

    /**
     * Queued tasks are removed so none runs against a destroyed activity. The palette adapter's
     * thumbnail job is cancelled, and the sound pool is released with its ids cleared and loaded
     * reset, so the manager no longer reports a usable pool.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        // 缩略图协程取消
        (paletteGrid.adapter as? ComponentPaletteAdapter)?.job?.cancel()
        // 音频资源释放
        soundManager.soundPool?.release()
        soundManager.soundPool = null
        soundManager.soundIds.clear()
        soundManager.loaded = false
    }

    /**
     * The order matters: all lateinit views are looked up before applyResponsiveLayout or any
     * listener touches them, since reading an unassigned lateinit field throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 透明状态栏与导航栏，内容延伸至系统栏下方
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(window, false)

        rootLayout = findViewById(R.id.rootLayout)
        leftColumn = findViewById(R.id.leftColumn)

        canvasArea = findViewById(R.id.canvasArea)

        canvasView = findViewById(R.id.canvasView)
        diagramContainer = findViewById(R.id.diagramContainer)

        categoryList = findViewById(R.id.categoryList)
        paletteGrid = findViewById(R.id.paletteGrid)
        sliderBlinkInterval = findViewById(R.id.seekBlinkInterval)

        bellPeriodRow = findViewById(R.id.bellPeriodRow)
        checkboxShowCurrent = findViewById(R.id.checkboxShowCurrent)
        btnClearAll = findViewById(R.id.btnClearAll)
        btnPurchase = findViewById(R.id.btnPurchase)
        btnAbout = findViewById(R.id.btnAbout)
        btnRecord = findViewById(R.id.btnRecord)
        btnDataContract = findViewById(R.id.btnDataContract)
        btnCircuitAnalysis = findViewById(R.id.btnCircuitAnalysis)

        rightPanel = findViewById(R.id.rightPanel)
        panelStrip = findViewById(R.id.panelStrip)
        panelContent = findViewById(R.id.panelContent)
        paletteColumn = findViewById(R.id.paletteColumn)
        // 初始化面板切换按钮引用
        togglePanelBtn = findViewById(R.id.btnTogglePanel)
        togglePanelStripBtn = findViewById(R.id.btnTogglePanelStrip)

        skeletonOverlay = findViewById(R.id.skeletonOverlay)
        bottomBar = findViewById(R.id.bottomBar)
        statusText = findViewById(R.id.statusText)
        btnRetryInit = findViewById(R.id.btnRetryInit)
        initErrorOverlay = findViewById(R.id.initErrorOverlay)
        tvInitError = findViewById(R.id.tvInitError)

        // 加载骨架屏布局并加入 skeletonOverlay
        try {
            // Inflated with attachToRoot false and then added explicitly; any failure is
            // swallowed, so onCreate continues without the placeholder content.
            val skeletonView = LayoutInflater.from(this).inflate(
                R.layout.fragment_canvas_skeleton,
                skeletonOverlay,
                false
            )
            skeletonOverlay.addView(skeletonView)
            } catch (_: Exception) {
                // 骨架屏加载失败不影响主流程
            }

        // The lists are handed to the canvas before any canvas listener is attached.
        canvasView.components = components
        canvasView.wires = wires

        canvasView.onComponentAdded = ComponentAddListener(this)
        canvasView.onComponentRemoved = ComponentRemoveListener(this)
        canvasView.onWireRemoved = WireRemoveListener(this)
        canvasView.onWiresChanged = WiresReplaceListener(this)
        canvasView.onCircuitRefresh = RefreshGuard(this)
        canvasView.onComponentAddFailed = ToastNotifier(this)
        canvasView.onCanvasSizeChange = CanvasSizeListener(this)

        // Registered before performIntegrityCheck is called further down in onCreate.
        ServiceLocator.integrityMonitor().callback = RiskWarningHandler(this)

        // Needs every view looked up above, so it must stay after the findViewById block.
        applyResponsiveLayout()

        ViewCompat.setOnApplyWindowInsetsListener(
            rootLayout, InsetsListener(16))

        sliderBlinkInterval.setOnSeekBarChangeListener(
            BlinkIntervalListener(this))

        checkboxShowCurrent.setOnCheckedChangeListener(
            CanvasLabelToggleListener(this))

        // All nine buttons share MainClickListener, told apart only by the integer 0 to 8 passed
        // with the activity.
        btnClearAll.setOnClickListener(MainClickListener(this, 0))
        btnPurchase.setOnClickListener(MainClickListener(this, 1))
        btnAbout.setOnClickListener(MainClickListener(this, 2))
        btnRecord.setOnClickListener(MainClickListener(this, 3))
        btnDataContract.setOnClickListener(MainClickListener(this, 4))
        btnCircuitAnalysis.setOnClickListener(MainClickListener(this, 5))

        togglePanelBtn.setOnClickListener(MainClickListener(this, 6))
        togglePanelStripBtn.setOnClickListener(MainClickListener(this, 7))

        btnRetryInit.setOnClickListener(MainClickListener(this, 8))

        // 初始化引导：首次启动检查隐私协议同意状态
        val agreed = try {
            val prefs = getSharedPreferences("privacy", MODE_PRIVATE)
            prefs.getBoolean("agreed", false)
        } catch (_: Exception) {
            // 读取失败时按未同意处理
            false
        }
        if (!agreed) {
            // 展示隐私协议确认弹窗
            PrivacyConsentDialog.show(
                this,
                privacyAcceptListener(this),
                privacyRejectListener(this)
            )
        }

        performIntegrityCheck()

        // Removing before posting keeps a single pending copy of the task even though onResume
        // posts the same task right after onCreate.
        mainHandler.removeCallbacks(frameTask)
        mainHandler.postDelayed(frameTask, 17L)

        skeletonOverlay.visibility = View.VISIBLE
        // Runs on lifecycleScope's main dispatcher while checkForUpdate runs in parallel on IO;
        // both coroutines are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            runStartupChecks()
        }

        lifecycleScope.launch(Dispatchers.IO) {
            checkForUpdate()
        }

        mainHandler.removeCallbacks(refreshTask)
        mainHandler.postDelayed(refreshTask, 500L)
    }

    /**
     * initTask is reposted only after configuration has loaded; before that, initConfig's finally
     * block makes the first post. The entitlement state is re-checked on every resume.
     */
    override fun onResume() {
        super.onResume()

        if (configLoaded) {
            mainHandler.removeCallbacks(initTask)
            mainHandler.postDelayed(initTask, 200L)
        }

        mainHandler.removeCallbacks(frameTask)
        mainHandler.postDelayed(frameTask, 17L)

        mainHandler.removeCallbacks(refreshTask)
        mainHandler.postDelayed(refreshTask, 500L)

        // 恢复时重新检查授权状态
        lifecycleScope.launch {
            checkEntitlementStatus()
        }
    }

    /**
     * Removes all three tasks so none fires while paused; onResume reposts them with the same
     * delays.
     */
    override fun onPause() {
        super.onPause()

        mainHandler.removeCallbacks(initTask)
        mainHandler.removeCallbacks(frameTask)
        mainHandler.removeCallbacks(refreshTask)
    }

    /**
     * 加载分类树并选中第一个分类；无论成功与否都标记配置已加载并安排后续任务。
     */
    suspend fun initConfig() {
        // The tree is loaded on the IO dispatcher, and the first category and its first child
        // become the selection. The finally block marks configuration loaded and posts initTask
        // even when loading or updatePaletteItems throws; the exception still propagates to the
        // caller.
        try {
            categoryTree = withContext(Dispatchers.IO) {
                categoryRegistry.loadCategoryTree(this@MainActivity)
            }
            if (categoryTree.isNotEmpty()) {
                selectedCategory = categoryTree[0].name
                // If the first category has no children, selectedSubCategory keeps its previous
                // value, which is the initial empty string on first load.
                if (categoryTree[0].children.toList().isNotEmpty()) {
                    selectedSubCategory = categoryTree[0].children[0].name
                }
            }
            updatePaletteItems()
        } finally {
            configLoaded = true
            mainHandler.removeCallbacks(initTask)
            mainHandler.postDelayed(initTask, 200L)
        }
    }

    /**
     * Returns at once; the refresh body runs in a coroutine bound to the activity lifecycle and is
     * cancelled on destroy.
     */
    fun refreshCircuit(dt: Double) {
        lifecycleScope.launch { refreshCircuitBody(dt) }
    }

    /** Opens the circuit-analysis diagram: the graph is built off the main thread. */
    fun openCircuitDiagram() {
        // Runs on Dispatchers.Default, off the main thread.
        lifecycleScope.launch(Dispatchers.Default) { OpenCircuitDiagramTask(this@MainActivity).run() }
    }

    /** The startup sequence: initialisation (keys, storage, resources, category tree), then the entitlement check. */
    suspend fun runStartupChecks() {
        // The entitlement check starts only after startInitialization returns, because the two
        // suspend calls run in sequence.
        startInitialization()
        startupEntitlement()
    }

    /**
     * 重新求解电路：更新导线端点、电流、继电器与损坏状态、指针角度以及数据记录，然后重绘画布。
     */
    suspend fun doRefreshCircuit(dt: Double) {
        // The steps run in a fixed order: scaling, wire endpoints and meter ranges come first,
        // then the solve, and every later step reads the same snapshot. The relay and damage steps
        // set stateChanged.
        if (canvasWidth <= 0.0 || canvasHeight <= 0.0) {
            return
        }

        // Components flagged isNoScale are re-fitted to the canvas size on every refresh, so a
        // resize reaches them at the next solve.
        for (comp in components) {
            if (comp.isNoScale) {
                comp.adjustToCanvas(canvasWidth, canvasHeight)
            }
        }

        // 让导线端点跟随所连元件的端子位置
        for (wire in wires) {
            // Wires with fewer than two points are skipped. Otherwise only the first and last
            // points move, and points in between stay put. A component id with no match leaves
            // that end unchanged.
            if (wire.points.size < 2) continue
            val startComp = components.find { it.id == wire.startCompId }
            if (startComp != null) {
                // A functional-layer index of zero or more selects the layer anchor; a negative
                // one, for example -1, falls back to the plain terminal position of startLayer.
                wire.points[0] = if (wire.startFunctionalLayer >= 0)
                    ComponentRenderer.getLayerAnchor(startComp, wire.startFunctionalLayer)
                else
                    ComponentRenderer.getTerminalPosition(startComp, wire.startLayer)
            }
            val endComp = components.find { it.id == wire.endCompId }
            if (endComp != null) {
                wire.points[wire.points.size - 1] = if (wire.endFunctionalLayer >= 0)
                    ComponentRenderer.getLayerAnchor(endComp, wire.endFunctionalLayer)
                else
                    ComponentRenderer.getTerminalPosition(endComp, wire.endLayer)
            }
        }

        // 以第一个已接线的电表正端量程作为元件当前量程
        for (comp in components) {
            // meterRange becomes the range of the first METER_POS layer that has a range and a
            // wire on it; when none is wired it becomes null, and the needle code below then falls
            // back to a range of 1.0.
            val meterLayers = comp.functionalLayers.filter {
                it.terminalType == TerminalType.METER_POS && it.meterRange != null
            }
            comp.meterRange = meterLayers.firstOrNull { isLayerWired(comp, it) }?.meterRange
        }

        val snapshot = solver.solve(components, wires, dt)
        var stateChanged = false

        // With no snapshot the canvas still gets fresh copies and a redraw, but currents, relay
        // state, damage, angles and recording are left as they were.
        if (snapshot == null) {
            canvasView.components = components.toList()
            canvasView.wires = wires.toList()
            canvasView.invalidate()
            return
        }

        for (wire in wires) {
            // Branch currents for wires are keyed "wire_<id>"; a wire missing from the snapshot
            // shows zero current.
            val info = snapshot.branchMap["wire_${wire.id}"]
            wire.current = info?.current ?: 0.0
        }

        // 内部电流（键格式: "fromLayerIndex_toLayerIndex"），正反两个方向都查找
        for (comp in components) {
            // Each connection's forward key is tried first. If only the reverse branch exists, its
            // current is stored under the reversed key. For example, a connection 2 to 5 on
            // component 7 whose snapshot holds only int_7_5_2 yields currents["5_2"]. If neither
            // exists, the forward key gets 0.0.
            val currents = LinkedHashMap<String, Double>()
            for (conn in comp.getElectricalConnections(wires)) {
                val info = snapshot.branchMap["int_${comp.id}_${conn.fromLayerIndex}_${conn.toLayerIndex}"]
                if (info != null) {
                    currents["${conn.fromLayerIndex}_${conn.toLayerIndex}"] = info.current
                } else {
                    val reverse = snapshot.branchMap["int_${comp.id}_${conn.toLayerIndex}_${conn.fromLayerIndex}"]
                    if (reverse == null) {
                        currents["${conn.fromLayerIndex}_${conn.toLayerIndex}"] = 0.0
                        continue
                    }
                    currents["${conn.toLayerIndex}_${conn.fromLayerIndex}"] = reverse.current
                }
            }
            comp.internalCurrents = currents
        }

        // Relay groups are captured before updateRelayState runs so the loop after it can detect a
        // flip. Only components in the "继电器" sub-category are compared.
        val relayGroups = LinkedHashMap<Int, Int>()
        for (comp in components) {
            if (comp.subCategory == "继电器") {
                relayGroups[comp.id] = comp.visibleToggleGroup
            }
        }
        for (comp in components) {
            comp.updateRelayState()
        }
        for (comp in components) {
            if (comp.subCategory == "继电器") {
                val before = relayGroups[comp.id]
                if (before != null && before != comp.visibleToggleGroup) {
                    stateChanged = true
                }
            }
        }

        // 过流损坏
        for (comp in components) {
            // The largest absolute internal current is compared with currentsMax. For example,
            // currents 0.2 and -0.6 against a limit of 0.5 give 0.6, which is at least 0.5, so the
            // part breaks. Broken parts are never reset by this method.
            if (!comp.broken && comp.currentsMax != null) {
                var maxCurrent = 0.0
                for (value in comp.internalCurrents.values) {
                    maxCurrent = max(maxCurrent, abs(value))
                }
                if (maxCurrent >= comp.currentsMax!!) {
                    comp.broken = true
                    stateChanged = true
                }
            }
        }

        // 电表超量程损坏
        for (comp in components) {
            // Meter damage needs a negative layer. The ammeter branch current is checked against
            // its range first. If that is not over range, a wired voltmeter layer must exist and
            // its terminal voltage difference is checked instead. For example, a 3 V range with
            // 4.5 V and 1 V at the terminals gives 3.5, which breaks the meter.
            if (comp.broken) continue
            val negLayer = findNegativeMeterLayer(comp) ?: continue
            val ammeterLayer = findMeterLayer(comp, "A")
            var overRange = false
            if (ammeterLayer != null) {
                val range = ammeterLayer.meterRange ?: 0.0
                val info = snapshot.branchMap["int_${comp.id}_${negLayer.layerIndex}_${ammeterLayer.layerIndex}"]
                if (info != null && abs(info.current) >= range) {
                    overRange = true
                }
            }
            if (!overRange) {
                // With no wired voltmeter layer the component is skipped, so a meter whose ammeter
                // current is under range is left intact.
                val voltLayer = findMeterLayer(comp, "V") ?: continue
                val range = voltLayer.meterRange ?: 0.0
                val posNode = snapshot.terminalNodeMap["${comp.id}_f_${voltLayer.layerIndex}"]
                val negNode = snapshot.terminalNodeMap["${comp.id}_f_${negLayer.layerIndex}"]
                if (posNode == null || negNode == null) continue
                val posVoltage = snapshot.nodeVoltages["node_$posNode"] ?: 0.0
                val negVoltage = snapshot.nodeVoltages["node_$negNode"] ?: 0.0
                if (!(abs(posVoltage - negVoltage) >= range)) continue
            }
            comp.broken = true
            stateChanged = true
        }

        // 指针自动偏转角度
        for (comp in components) {
            // Only components with AUTO_ROTATE layers get a needle angle; all such layers on one
            // component receive the same angle.
            val rotateLayers = comp.functionalLayers.filter { it.funcType == LayerFuncType.AUTO_ROTATE }
            if (rotateLayers.isEmpty()) continue
            val acLayer = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.AC_POS }
            val dragLayer = comp.functionalLayers.firstOrNull { it.dragType == "dh-td" }
            val percent = dragLayer?.percent ?: 0.0
            val negLayer = findNegativeMeterLayer(comp)
            val ammeterLayer = findMeterLayer(comp, "A")
            val voltLayer = findMeterLayer(comp, "V")

            // Returns 0 when either terminal has no node in the snapshot, which leaves the needle
            // at rest through the 0.01 threshold below.
            fun getVoltageBetween(first: FunctionalLayer, second: FunctionalLayer): Double {
                val firstNode = snapshot.terminalNodeMap["${comp.id}_f_${first.layerIndex}"] ?: return 0.0
                val secondNode = snapshot.terminalNodeMap["${comp.id}_f_${second.layerIndex}"] ?: return 0.0
                return (snapshot.nodeVoltages["node_$firstNode"] ?: 0.0) -
                    (snapshot.nodeVoltages["node_$secondNode"] ?: 0.0)
            }

            var meterCurrent = 0.0
            var forward: Boolean? = null
            if (ammeterLayer != null && negLayer != null) {
                val info = snapshot.branchMap["int_${comp.id}_${negLayer.layerIndex}_${ammeterLayer.layerIndex}"]
                if (info != null) {
                    // meterCurrent is the negated branch current from the negative to the plus
                    // terminal. forward is true when that branch current is below -1e-9. A missing
                    // branch leaves forward null, which the when below maps to 0.
                    meterCurrent = -info.current
                    forward = info.current < -1e-9
                }
            }

            for (layer in rotateLayers) {
                val cwMax = (layer.cwMaxAngle ?: 0).toDouble()
                val ccwMax = (layer.ccwMaxAngle ?: 0).toDouble()
                // Priority is the AC layer first, then the ammeter when its current exceeds 0.01,
                // then the voltmeter. With an AC layer, percent 0.25 and cwMax 90, the angle is
                // 67.5. An ammeter at 0.3 with range 0.6 and cwMax 90 gives 45, and reverse
                // readings are capped at ccwMax.
                val angle = if (acLayer != null) {
                    (1 - percent) * cwMax
                } else if (ammeterLayer != null && negLayer != null && abs(meterCurrent) > 0.01) {
                    // Falls back to a range of 1.0 when no wired meter range was found above,
                    // which keeps the division defined.
                    val range = comp.meterRange ?: 1.0
                    when (forward) {
                        true -> min(abs(meterCurrent) / range * cwMax, cwMax)
                        false -> -min(abs(meterCurrent) / range * cwMax, ccwMax)
                        null -> 0.0
                    }
                } else if (voltLayer != null && negLayer != null) {
                    val voltage = getVoltageBetween(voltLayer, negLayer)
                    val range = comp.meterRange ?: 1.0
                    if (abs(voltage) > 0.01) {
                        if (voltage > 0.0) {
                            min(abs(voltage) / range * cwMax, cwMax)
                        } else {
                            -min(abs(voltage) / range * cwMax, ccwMax)
                        }
                    } else {
                        0.0
                    }
                } else {
                    0.0
                }
                // The final clamp keeps every angle between -ccwMax and cwMax whichever branch
                // produced it.
                layer.currentAutoAngle = max(-ccwMax, min(cwMax, angle))
            }
        }

        // 数据记录：每 100ms 采样一次
        if (recordingEnabled) {
            val now = System.currentTimeMillis()
            // Sampling is throttled by wall-clock time across refreshes, not by dt, so faster
            // refreshes do not add samples beyond one per 100 ms.
            if (lastSampleTime < 0L || now - lastSampleTime >= 100L) {
                lastSampleTime = now
                // Converts to seconds since recording began; for example, 2500 ms gives 2.5.
                val elapsed = (now - startTimeMillis) / 1000.0
                // Only components whose displayScale equals exactly 2.0 are recorded.
                val recordable = components.filter { it.displayScale == 2.0 }
                if (recordable.isNotEmpty()) {
                    val recorder = ServiceLocator.getRegistry()
                    for (comp in recordable) {
                        val childTerminals = comp.functionalLayers.filter {
                            it.funcType == LayerFuncType.CHILD_TERMINAL
                        }
                        // A component without CHILD_TERMINAL layers gets the toast once per id,
                        // tracked in warnedIds, and is skipped on every sample.
                        if (childTerminals.isEmpty()) {
                            if (!warnedIds.contains(comp.id)) {
                                warnedIds.add(comp.id)
                                Toast.makeText(this, "该元件数据无需记录", Toast.LENGTH_SHORT).show()
                            }
                            continue
                        }
                        val current = comp.currentAbs
                        // Voltage is read across terminals with ids "left" and "right". If either
                        // is missing, it is read across the first two NODE terminals whose
                        // originalName does not start with "bdh", a case-sensitive test. With
                        // fewer than two, the voltage stays 0.
                        var leftLayer = comp.functionalLayers.firstOrNull {
                            it.funcType == LayerFuncType.TERMINAL &&
                                it.terminalType == TerminalType.NODE &&
                                it.terminalId == "left"
                        }
                        var rightLayer = comp.functionalLayers.firstOrNull {
                            it.funcType == LayerFuncType.TERMINAL &&
                                it.terminalType == TerminalType.NODE &&
                                it.terminalId == "right"
                        }
                        if (leftLayer == null || rightLayer == null) {
                            val nodeLayers = comp.functionalLayers.filter {
                                it.funcType == LayerFuncType.TERMINAL &&
                                    it.terminalType == TerminalType.NODE &&
                                    !it.originalName.startsWith("bdh", false)
                            }
                            if (nodeLayers.size >= 2) {
                                leftLayer = nodeLayers[0]
                                rightLayer = nodeLayers[1]
                            } else {
                                leftLayer = null
                                rightLayer = null
                            }
                        }
                        var voltage = 0.0
                        if (leftLayer != null && rightLayer != null) {
                            val leftNode = snapshot.terminalNodeMap["${comp.id}_f_${leftLayer.layerIndex}"]
                            val rightNode = snapshot.terminalNodeMap["${comp.id}_f_${rightLayer.layerIndex}"]
                            if (leftNode != null && rightNode != null) {
                                val leftVoltage = snapshot.nodeVoltages["node_$leftNode"] ?: 0.0
                                val rightVoltage = snapshot.nodeVoltages["node_$rightNode"] ?: 0.0
                                // The absolute difference is stored, and the power column is
                                // currentAbs times this value; for example, 0.2 A and 3 V give
                                // 0.6.
                                voltage = abs(leftVoltage - rightVoltage)
                            }
                        }
                        val compId = comp.id
                        val compName = comp.psdFileName
                        // One ComponentRecord per component id is created in the registry the
                        // first time that component is sampled.
                        var record = recorder.components.find { it.compId == compId }
                        if (record == null) {
                            record = ComponentRecord(compId, compName)
                            recorder.components.add(record)
                        }
                        val samples = record.points
                        samples.add(DataPoint(elapsed, current, voltage, current * voltage))
                        // 超过 10500 条时只保留最近 10000 条
                        if (samples.size > 10500) {
                            val recent = samples.subList(samples.size - 10000, samples.size).toMutableList()
                            samples.clear()
                            samples.addAll(recent)
                        }
                    }
                }
            }
        }

        if (stateChanged) {
            canvasView.components = components.toList()
        }
        // Fresh list copies go to the canvas on every successful solve, followed by a redraw.
        canvasView.components = components.toList()
        canvasView.wires = wires.toList()
        canvasView.invalidate()

        // The diagram is synced only while visible and non-empty. Any component whose topCategory
        // is "家庭电路" skips the sync entirely. The sync runs on Dispatchers.Default.
        if (diagramVisible && components.isNotEmpty()) {
            if (components.any { it.topCategory == "家庭电路" }) {
                return
            }
            lifecycleScope.launch(Dispatchers.Default) {
                syncDiagramTopology()
            }
        }
    }

    /**
     * Does nothing if the column is already where requested. Otherwise it moves the column to
     * index 0 of panelContent for the panel layout, or to the end for the other layout.
     * paletteInPanel starts false.
     */
    private fun placePaletteColumn(inPanel: Boolean) {
        if (paletteInPanel == inPanel) return
        paletteInPanel = inPanel
        panelContent.removeView(paletteColumn)
        panelContent.addView(paletteColumn, if (inPanel) 0 else panelContent.childCount)
    }

    /**
     * Narrow means a screen height of 1 to 499 dp; a height of 0 counts as wide. Runs from
     * onCreate and on every configuration change.
     */
    fun applyResponsiveLayout() {
        val config = resources.configuration
        val screenWidthDp = config.screenWidthDp
        val screenHeightDp = config.screenHeightDp
        val isNarrow = screenHeightDp in 1..499
        val density = resources.displayMetrics.density

        rootLayout.orientation = LinearLayout.HORIZONTAL

        leftColumn.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        canvasArea.orientation = LinearLayout.HORIZONTAL

        val canvasLp = canvasView.layoutParams as LinearLayout.LayoutParams
        val diagramLp = diagramContainer.layoutParams as LinearLayout.LayoutParams

        canvasLp.width = 0
        canvasLp.height = ViewGroup.LayoutParams.MATCH_PARENT
        diagramLp.width = 0
        diagramLp.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Weights of 4 and 3 give the canvas four sevenths of the width while the diagram is
        // shown.
        if (diagramVisible) {
            canvasLp.weight = 4f
            diagramLp.weight = 3f
            diagramContainer.visibility = View.VISIBLE
        } else {
            canvasLp.weight = 1f
            diagramLp.weight = 0f
            diagramContainer.visibility = View.GONE
        }

        canvasView.layoutParams = canvasLp
        diagramContainer.layoutParams = diagramLp

        // Removing and re-adding a view moves it to the last position. The narrow layout puts the
        // slider below the label, and the wide layout puts the label after the slider. Nothing
        // changes if the label view is absent.
        if (narrowScreen != isNarrow) {
            narrowScreen = isNarrow

            val tvLabel = findViewById<TextView>(R.id.tvBlinkLabel)
            if (tvLabel != null) {
                if (isNarrow) {

                    bellPeriodRow.orientation = LinearLayout.VERTICAL
                    bellPeriodRow.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    val verticalPadding = (2 * density).toInt()
                    bellPeriodRow.setPadding(
                        bellPeriodRow.paddingLeft, verticalPadding,
                        bellPeriodRow.paddingRight, verticalPadding)

                    bellPeriodRow.removeView(sliderBlinkInterval)
                    bellPeriodRow.addView(sliderBlinkInterval)

                    sliderBlinkInterval.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    tvLabel.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                } else {

                    bellPeriodRow.orientation = LinearLayout.HORIZONTAL
                    bellPeriodRow.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (36 * density).toInt()
                    )

                    bellPeriodRow.setPadding(
                        bellPeriodRow.paddingLeft, 0,
                        bellPeriodRow.paddingRight, 0)

                    bellPeriodRow.removeView(tvLabel)
                    bellPeriodRow.addView(tvLabel)

                    sliderBlinkInterval.layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )

                    tvLabel.layoutParams = LinearLayout.LayoutParams(
                        (40 * density).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        }

        // A narrow screen gets 45% of the width clamped to 400 to 480 dp, so an 800 dp width gives
        // 360, raised to 400. A wide screen gets 28% clamped to 240 to 320 dp, so 1000 dp gives
        // 280.
        val panelWidthDp = if (isNarrow) {
            (screenWidthDp * 0.45f).toInt().coerceIn(400, 480)
        } else {
            (screenWidthDp * 0.28f).toInt().coerceIn(240, 320)
        }
        val panelWidthPx = (panelWidthDp * density).toInt()
        rightPanel.layoutParams = LinearLayout.LayoutParams(
            panelWidthPx, ViewGroup.LayoutParams.MATCH_PARENT)
        panelStrip.layoutParams = LinearLayout.LayoutParams(
            (30 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        rightPanel.visibility = if (panelOpen) View.VISIBLE else View.GONE
        panelStrip.visibility = if (panelOpen) View.GONE else View.VISIBLE

        // Narrow screens place the palette column first, side by side with the category list at
        // equal weight. Wide screens stack the list above the column, with a grid height of 40% of
        // the screen height clamped to 150 to 300 dp; for example, a 400 dp height gives 160.
        if (isNarrow) {
            panelContent.orientation = LinearLayout.HORIZONTAL
            placePaletteColumn(true)
            paletteColumn.layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            categoryList.layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            paletteGrid.layoutParams = (paletteGrid.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 0
                weight = 1f
            }
        } else {
            panelContent.orientation = LinearLayout.VERTICAL
            placePaletteColumn(false)

            categoryList.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            val gridHeightDp = (screenHeightDp * 0.4f).toInt().coerceIn(150, 300)
            paletteColumn.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            paletteGrid.layoutParams = (paletteGrid.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = (gridHeightDp * density).toInt()
                weight = 0f
            }
        }
    }

    private var paletteInPanel = false

    private lateinit var categoryList: ListView
    private lateinit var paletteGrid: GridView
    private lateinit var sliderBlinkInterval: SeekBar

    private lateinit var bellPeriodRow: LinearLayout
    private lateinit var checkboxShowCurrent: CheckBox
    private lateinit var btnClearAll: Button
    private lateinit var btnPurchase: Button
    private lateinit var btnAbout: Button
    lateinit var btnRecord: Button
    private lateinit var btnDataContract: Button
    private lateinit var btnCircuitAnalysis: Button

    var expandedCategory: String? = null
    /**
     * The ResourceLoader object, used for loading the category tree, building palette thumbnails
     * and tracking failed paths.
     */
    private val categoryRegistry: ResourceLoader = ResourceLoader
    var categoryTree: List<CategoryNode> = emptyList()

    private var maxVisibleRows: Int = 3

    /**
     * Clears failedPaths on each call. A new adapter is built only when the selected sub-category
     * exists and has children; otherwise the grid keeps its previous adapter. The old adapter's
     * job is cancelled before it is replaced, and the tree list is rebuilt in either case.
     */
    fun updatePaletteItems() {
        categoryRegistry.failedPaths.clear()
        val category = categoryTree.find { it.name == selectedCategory }
        if (category != null) {
            val subCategory = category.children.find { it.name == selectedSubCategory }
            if (subCategory != null && subCategory.children.toList().isNotEmpty()) {
                val subSubcats = subCategory.children

                val items = subSubcats.map { PaletteItem(it.name) }
                // Thumbnails are resolved under "images/<category>/<sub-category>" from the
                // current selection.
                val resDir = "images/$selectedCategory/$selectedSubCategory"

                val adapter = ComponentPaletteAdapter(this, items, resDir, categoryRegistry, paletteItemCallback(this))
                (paletteGrid.adapter as? ComponentPaletteAdapter)?.job?.cancel()
                paletteGrid.adapter = adapter
            }
        }
        updateCategoryTreeItems()
    }

    /**
     * Flattens the tree into top-level rows, with only the expanded category's children following
     * it. A fresh adapter is set on each call.
     */
    private fun updateCategoryTreeItems() {
        val treeItems = mutableListOf<TreeItem>()
        for (cat in categoryTree) {
            val isExpanded = expandedCategory == cat.name
            treeItems.add(TreeItem(
                cat.name,
                true,
                cat.name == selectedCategory,
                isExpanded
            ))
            if (isExpanded) {
                for (sub in cat.children.toList()) {
                    treeItems.add(TreeItem(
                        sub.name,
                        false,
                        sub.name == selectedSubCategory,
                        false
                    ))
                }
            }
        }
        categoryList.adapter = CategoryTreeAdapter(this, treeItems,
            categoryTreeCallback(this))
    }

    /**
     * 查找电器中的电表负端层：terminalType 为 METER_NEG 且 terminalId 为 "-"。
     */
    private fun findNegativeMeterLayer(comp: ComponentModel): FunctionalLayer? {
        // Returns the first matching layer, or null when the component has no negative meter
        // terminal.
        return comp.functionalLayers.firstOrNull { layer ->
            layer.terminalType == TerminalType.METER_NEG &&
            layer.terminalId == "-"
        }
    }

    /**
     * 查找电器中的电表正层（电流表/电压表的"+端"层）。
     * 通过 TerminalType.METER_POS 判断终端类型，
     * 同时确保 terminalId 包含量程标识（"A"或"V"）用于区分电流表与电压表。
     */
    private fun findMeterLayer(comp: ComponentModel,
                                meterType: String): FunctionalLayer? {
        // Only wired METER_POS layers with a range qualify. For example, "+0.6A" marks an ammeter
        // and "+15V" a voltmeter, while "+A" fails for lack of digits. A meterType other than "A"
        // or "V" returns null.
        for (layer in comp.functionalLayers) {
            if (layer.terminalType != TerminalType.METER_POS) continue
            if (layer.meterRange == null) continue
            // 确保该电表层本身已连接了导线
            if (!isLayerWired(comp, layer)) continue
            // 通过量程标识区分电流表（A）与电压表（V）
            val isCurrentMeter = layer.terminalId?.matches(Regex("^[+][\\d.]+A$")) == true
            val isVoltageMeter = layer.terminalId?.matches(Regex("^[+][\\d.]+V$")) == true
            when (meterType) {
                "A" -> if (isCurrentMeter) return layer
                "V" -> if (isVoltageMeter) return layer
            }
        }
        return null
    }

    /**
     * 检查指定电器的某功能层是否已连接导线。
     * 未连线的层不参与电表量程判断。
     */
    private fun isLayerWired(comp: ComponentModel,
                             layer: FunctionalLayer): Boolean {
        // Only the functional-layer indices on each wire end are compared; startLayer and endLayer
        // are not consulted.
        return wires.any { wire ->
            (wire.startCompId == comp.id && wire.startFunctionalLayer == layer.layerIndex) ||
            (wire.endCompId == comp.id && wire.endFunctionalLayer == layer.layerIndex)
        }
    }

    /**
     * Ids of components already warned as having nothing to record, so each id gets the toast
     * once.
     */
    @JvmField val warnedIds = mutableSetOf<Int>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2001 with RESULT_OK rebuilds the palette; other results are ignored.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            // 返回后刷新元件面板
            updatePaletteItems()
        }
    }

    enum class VState { WAITING_HIGH, HIGH }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes narrowness, panel widths and weights from the new configuration.
        applyResponsiveLayout()
    }

    companion object {
        /** The refresh launcher under the form the canvas listeners call it. */
        fun refreshCircuit(activity: MainActivity, dt: Double) = activity.refreshCircuit(dt)
    }
}
