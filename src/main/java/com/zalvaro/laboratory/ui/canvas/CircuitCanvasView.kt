/*
 * Draws a circuit of components and wires on an Android canvas and turns touch gestures into
 * edits: moving components, turning knob layers, sliding drag layers and drawing new wires between
 * terminals. Components and wires are assigned from outside, and each assignment marks a spatial
 * grid stale; the grid is rebuilt lazily on the next hit-test query. A gesture runs DOWN, MOVE,
 * UP: once the pointer travels more than 8 dp, the first such MOVE picks exactly one of a layer
 * drag (dragContext), a component move (draggedComponentId) or a wire preview (connectStart), and
 * completeConnection finishes that choice on release. A finished wire or moved component is
 * reported through onWiresChanged, and knob or slider changes through onCircuitRefresh. onDraw
 * paints bodies with their internal current paths, external wires with arrows and labels, the
 * preview, and finally component labels on top.
 */
package com.zalvaro.laboratory.ui.canvas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.zalvaro.laboratory.manager.AudioManager
import com.zalvaro.laboratory.manager.IdCounter
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.ConnectStart
import com.zalvaro.laboratory.model.CreateOptions
import com.zalvaro.laboratory.model.DragLayerContext
import com.zalvaro.laboratory.model.Edge
import com.zalvaro.laboratory.model.Point
import com.zalvaro.laboratory.model.Rect
import com.zalvaro.laboratory.model.TargetTerminal
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.TerminalType
import com.zalvaro.laboratory.security.ComponentPathFilter

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Both constructor arguments are required, so the view comes from a layout inflater or is built
 * with an explicit null attrs; all positions it handles are view pixels.
 */
class CircuitCanvasView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    /**
     * Only reassigning the list sets gridDirty; changing posX or posY on a component already in
     * the list leaves its grid cells as they were until the next assignment or detach.
     */
    var components:List<ComponentModel> = emptyList()
        set(value) {field=value; gridDirty=true}
    /**
     * Reassigning wires also marks the grid dirty, although the grid indexes components only.
     */
    var wires:List<WireData> = emptyList()
        set(value) {field=value; gridDirty=true}

    var onComponentAdded:((ComponentModel)->Unit)? = null
    /**
     * Receives the whole wire list after a component drag ends and after a new wire is completed;
     * in the second case the list is wires plus the new wire and this view does not add it to its
     * own wires, so the wire appears only once the list is assigned back.
     */
    @JvmField var onWiresChanged: ((List<WireData>) -> Unit)? = null
    @JvmField var onWireRemoved: ((Int) -> Unit)? = null
    @JvmField var onComponentRemoved: ((Int) -> Unit)? = null
    /**
     * Invoked only when a knob or slider drag is released, so the circuit is recomputed once per
     * drag rather than on every move.
     */
    @JvmField var onCircuitRefresh: (() -> Unit)? = null
    /** Fired with the component name and whether a paid category's key is missing */
    var onComponentAddFailed: ((String, Boolean) -> Unit)? = null
    /** Fired with the view's location on screen (x, y) */
    var onCanvasPositionChange: ((Float, Float) -> Unit)? = null
    /** Fired with the view's new size (w, h) */
    var onCanvasSizeChange: ((Float, Float) -> Unit)? = null
    /** Show current labels on wires */
    var showCurrentLabels:Boolean = false
    /** Audio manager for component sounds */
    var audioManager: AudioManager = AudioManager.instance

    // ---- Pixel-level config ----
    internal val density = context.resources.displayMetrics.density
    /**
     * Compares the shorter screen side in dp with 400. For example 1080 x 2340 px at density 3
     * gives 360 dp, so the flag is true; it enlarges the snap radius, pads terminal hit boxes and
     * enables the junction check.
     */
    @JvmField val isSmallScreen = minOf(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels) / density < 400f
    /**
     * Set only in onSizeChanged, so both sizes stay 0 until the first layout; addComponent called
     * earlier passes zero canvas size and zero drop offsets.
     */
    internal var canvasWidth = 0f
    internal var canvasHeight = 0f
    // Main-thread handler for posted redraws and long-press detection
    private val mainHandler = Handler(Looper.getMainLooper())
    // Lifecycle-managed scope, cancelled when the view is detached
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Picks terminal layers by the start of originalName: one of three prefixes followed by an
     * opening parenthesis. findTargetTerminal and hasJunctionCandidates use it to choose named
     * terminal layers for anchor-distance snapping.
     */
    @JvmField val terminalPattern = Regex("^(xn|DC|AC)\\(")
    private var isAttached = true
    // ---- Paint objects ----
    private val backgroundPaint = Paint().apply { style = Paint.Style.FILL; color = Color.WHITE }
    /**
     * Shared by every external wire: onDraw overwrites its width and colour before each wire, so
     * those values carry over from whichever wire was drawn last.
     */
    private val wirePaint = Paint(Paint().apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true
    })
    /**
     * The three paths are rewound and refilled during each draw instead of being allocated per
     * wire or per arrow.
     */
    private val wirePath = Path()
    private val previewPath = Path()
    private val arrowPath = Path()
    /**
     * Dashed stroke for the wire preview: 8 px drawn, 4 px gap.
     */
    private val previewPaint = Paint().apply {
        style = Paint.Style.STROKE; color = 0xFF115CF1.toInt()
        strokeWidth = 2f; isAntiAlias = true
        pathEffect = DashPathEffect(floatArrayOf(8f, 4f), 0f)
    }
    /**
     * Thin cross and dot marking the live end of a wire preview.
     */
    private val crossPaint = Paint().apply {
        style = Paint.Style.STROKE; color = 0xFFFF2000.toInt()
        strokeWidth = 0.5f; isAntiAlias = true
    }
    private val dotPaint = Paint().apply {
        style = Paint.Style.FILL; color = 0xFFFF2000.toInt(); isAntiAlias = true
    }
    // Current direction arrow
    private val arrowFillPaint = Paint().apply {
        // Each current arrow is filled with this paint and then outlined with arrowStrokePaint.
        style = Paint.Style.FILL; color = 0xFFFFD700.toInt(); isAntiAlias = true
    }
    private val arrowStrokePaint = Paint().apply {
        style = Paint.Style.STROKE; color = 0xFFFFA500.toInt(); strokeWidth = 1f; isAntiAlias = true
    }
    // Current value label on wire
    private val labelPaint = Paint().apply {
        // Text size is 10 dp, e.g. 30 px at density 3; centre alignment puts the label's
        // horizontal middle on the wire midpoint.
        style = Paint.Style.FILL; color = 0xFF000000.toInt(); textSize = 10f * density
        isAntiAlias = true; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }

    // ---- Interaction state ----
    private val gestureDetector: GestureDetector
    @JvmField var lastEventTime: Long = 0L

    /**
     * Where the current gesture went down; the drag threshold and every hit test that starts a
     * drag use this point, not the moved pointer.
     */
    private var downX = 0f; private var downY = 0f
    private var isDragging = false
    /**
     * Public so CircuitTouchTask, which receives this view, can read the pending flag and the
     * press position; the flag is cleared wherever the runnable is removed from the handler.
     */
    @JvmField var longPressPending = false
    @JvmField var longPressX = 0f
    @JvmField var longPressY = 0f
    @JvmField var hasMoved = false
    /**
     * Posted on DOWN with the system long-press timeout; removed on UP, CANCEL, POINTER_DOWN, a
     * new DOWN, or a move of more than 8 dp from the press point.
     */
    private val longPressRunnable = CircuitTouchTask(this, 0)

    /**
     * Taps go to CircuitTapListener through the gesture detector, while double taps and the
     * detector's own long press are switched off; long press is timed instead by
     * longPressRunnable, which this view can cancel under its own 8 dp rule.
     */
    init {
        gestureDetector = GestureDetector(context, CircuitTapListener(this))
        gestureDetector.setOnDoubleTapListener(null)
        gestureDetector.setIsLongpressEnabled(false)
        isAttached = true
        // Post initial invalidate after the first layout pass
        mainHandler.post(::invalidate)
    }

    /**
     * 24 dp on small screens and 8 dp otherwise; at density 2.75 a small screen gives 66 px. Used
     * as the terminal search radius when a wire starts and ends, and as the junction radius.
     */
    fun getSnapRadius(): Float {
        return (density * (if (isSmallScreen) 24.0 else 8.0)).toFloat()
    }

    /** Add a component with the given kit/name; loading runs in the view scope */
    fun addComponent(kit: String, name: String, x: Double, y: Double, centeredByDrop: Boolean, isStylus: Boolean) {
        // The canvas size is read at call time, not when the coroutine runs.
        val cw = canvasWidth.toDouble()
        val ch = canvasHeight.toDouble()
        // A name ending in "-no" sets the no-scale option passed to CreateOptions.
        val noScale = name.endsWith("-no")
        val opts = CreateOptions(density.toDouble(), noScale, cw, ch)
        val layersPath = "$kit/$name/layers.enc"
        // The result of ComponentPathFilter.isAllowedPath for this layers path is passed on as the
        // encrypted argument.
        val encrypted = ComponentPathFilter.isAllowedPath(layersPath)
        // Offsets are 20% of each canvas side, e.g. 200 and 120 for a 1000 x 600 canvas.
        val offsetX = cw * 0.2
        val offsetY = 0.2 * ch
        // Runs on the main dispatcher inside the view scope, so a load still running at detach is
        // cancelled with the scope; the final argument is the negation of centeredByDrop.
        scope.launch {
            addComponentInternal(name, encrypted, isStylus, layersPath, kit, x, y, offsetX, offsetY, opts, !centeredByDrop)
        }
    }

    /** Plays a sound for components with at least two matching layers and no child layer */
    fun playComponentSound(model: ComponentModel) {
        // Both patterns are compiled on every call. The sound plays only when at least two layer
        // names match countPattern and none matches excludePattern; two matching layers plus one
        // excluded layer give no sound.
        val countPattern = Regex("^dh-xz\\(")
        val excludePattern = Regex("^dh-child\\(")
        val matchCount = model.functionalLayers.count { countPattern.containsMatchIn(it.originalName) }
        val hasExcluded = model.functionalLayers.any { excludePattern.containsMatchIn(it.originalName) }
        if (matchCount >= 2 && !hasExcluded) {
            audioManager.playSound("gu")
        }
    }

    /** Finds the terminal nearest to (x, y): terminal layer bounds first, then named terminal layers, then plain terminals */
    private fun findTargetTerminal(x: Double, y: Double, radius: Double): TargetTerminal? {
        // Candidates come from the grid query and are walked in reverse, so within the query
        // result later components win ties. The result list follows grid-cell order, each cell
        // keeping component-list order.
        val nearby = queryNearbyComponents(x, y, radius)
        // Padding of 8 dp around terminal layer bounds on small screens, none otherwise.
        val touchRadius = (if (isSmallScreen) (density * 8.0).toFloat() else 0f).toDouble()
        // First pass: any TERMINAL or CHILD_TERMINAL layer whose padded bounds contain the point
        // wins at once, whatever the radius; the returned point is the layer anchor, not the
        // touch.
        for (comp in nearby.asReversed()) {
            for (layer in comp.functionalLayers) {
                if (isTerminalLayer(layer)) {
                    val bounds = ComponentRenderer.getLayerBounds(comp, layer)
                    if (x >= bounds.left - touchRadius && x <= bounds.right + touchRadius &&
                        y >= bounds.top - touchRadius && y <= bounds.bottom + touchRadius) {
                        val anchor = ComponentRenderer.getLayerAnchor(comp, layer.layerIndex)
                        return TargetTerminal(comp.id, -1, layer.layerIndex, true, Point(anchor.x, anchor.y))
                    }
                }
            }
        }
        // Second pass: the nearest named terminal layer whose anchor lies strictly inside the
        // radius, with EARTH terminals left out. Squared distances avoid a square root; with
        // radius 24 the bound starts at 576, and an anchor 10 px right and 10 px down scores 200.
        var bestDistSq = radius * radius
        var bestComp: ComponentModel? = null
        var bestLayer: FunctionalLayer? = null
        var bestPoint: Point? = null
        for (comp in nearby.asReversed()) {
            for (layer in comp.functionalLayers) {
                if (layer.funcType == LayerFuncType.TERMINAL && terminalPattern.containsMatchIn(layer.originalName) &&
                    layer.terminalType != TerminalType.EARTH) {
                    val anchor = ComponentRenderer.getLayerAnchor(comp, layer.layerIndex)
                    val distSq = (x - anchor.x) * (x - anchor.x) + (y - anchor.y) * (y - anchor.y)
                    if (distSq < bestDistSq) {
                        bestComp = comp
                        bestPoint = anchor
                        bestLayer = layer
                        bestDistSq = distSq
                    }
                }
            }
        }
        if (bestComp != null && bestLayer != null && bestPoint != null) {
            return TargetTerminal(bestComp.id, -1, bestLayer.layerIndex, true, Point(bestPoint.x, bestPoint.y))
        }
        // Third pass: the renderer's nearest plain terminal. The first component in reversed order
        // with any hit is returned, not the nearest across components, and the result carries the
        // terminal index with -1 in the functional slot and isFunctional false.
        for (comp in nearby.asReversed()) {
            val terminalIdx = ComponentRenderer.findNearestTerminal(comp, x.toFloat(), y.toFloat(), radius.toFloat())
            if (terminalIdx != -1) {
                val pos = ComponentRenderer.getTerminalPosition(comp, terminalIdx)
                return TargetTerminal(comp.id, terminalIdx, -1, false, Point(pos.x, pos.y))
            }
        }
        return null
    }

    /** Checks whether at least two distinct terminal candidates lie near the touch point */
    fun hasJunctionCandidates(x: Double, y: Double, isFinger: Boolean): Boolean {
        // Only a finger on a small screen can be ambiguous; stylus, mouse and larger screens
        // always return false.
        if (!isSmallScreen || !isFinger) return false
        val snapRadius = getSnapRadius()
        // isSmallScreen is already true past the guard, so the padding here is always 8 dp.
        val touchRadius = if (isSmallScreen) (density * 8.0).toFloat() else 0f
        val snapRadiusDouble = snapRadius.toDouble()
        val touchRadiusDouble = touchRadius.toDouble()
        // At density 3 the snap radius is 72 px, the padding 24 px, the query radius 96 px and
        // minDist 36 px.
        val nearby = queryNearbyComponents(x, y, snapRadiusDouble + touchRadiusDouble)
        val candidateList = ArrayList<Point>()
        // Candidates closer than half the snap radius to one already collected count as the same
        // point, so one terminal found by two rules is not counted twice.
        val minDist = 0.5 * snapRadiusDouble
        // Three sources add candidates: centres of terminal layer bounds that contain the padded
        // point, named non-EARTH terminal anchors strictly inside the snap radius, and plain
        // terminals within the snap radius inclusive.
        nearby.asReversed().forEach { comp ->
            comp.functionalLayers.forEach { layer ->
                if (isTerminalLayer(layer)) {
                    val bounds = ComponentRenderer.getLayerBounds(comp, layer)
                    if (x >= bounds.left - touchRadiusDouble && x <= bounds.right + touchRadiusDouble &&
                        y >= bounds.top - touchRadiusDouble && y <= bounds.bottom + touchRadiusDouble) {
                        addPointIfFar((bounds.left + bounds.right) / 2.0, (bounds.top + bounds.bottom) / 2.0, minDist, candidateList)
                    }
                }
            }
            comp.functionalLayers.forEach { layer ->
                if (layer.funcType == LayerFuncType.TERMINAL &&
                    terminalPattern.containsMatchIn(layer.originalName)) {
                    // Leaves only this layer's lambda; the remaining layers of the component are
                    // still checked.
                    if (layer.terminalType == TerminalType.EARTH) return@forEach
                    val pos = ComponentRenderer.getLayerAnchor(comp, layer.layerIndex)
                    val d = hypot(x - pos.x, y - pos.y)
                    if (d < snapRadiusDouble) addPointIfFar(pos.x, pos.y, minDist, candidateList)
                }
            }
            for (i in comp.terminals.indices) {
                val pos = ComponentRenderer.getTerminalPosition(comp, i)
                val d = hypot(x - pos.x, y - pos.y)
                if (d <= snapRadiusDouble) addPointIfFar(pos.x, pos.y, minDist, candidateList)
            }
        }
        // Two or more separated candidates make the touch ambiguous, and onTouchEvent then starts
        // no wire.
        return candidateList.size >= 2
    }

    // ---- Attach / Detach ----
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Recreate scope if it was previously cancelled
        val job = scope.coroutineContext[Job]
        // A scope cancelled by an earlier detach cannot launch again, so it is replaced; without
        // this, addComponent would do nothing after the view is reattached.
        if (job != null && !job.isActive) {
            scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        }
        isAttached = true
        mainHandler.post(::invalidate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
        // Drops every callback and message posted through this handler, including the long-press
        // runnable and queued invalidates.
        mainHandler.removeCallbacksAndMessages(null) // cancel pending UI callbacks
        // Cancels component loads still running; onAttachedToWindow builds a new scope.
        scope.cancel()
        // Release caches on detach
        spatialGrid.clear()
        wirePhaseOffsets.clear()
        savedWirePoints.clear()
        // Forces the next query to rebuild the cleared grid from the current components.
        gridDirty = true
    }

    // ── Drawing ──────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // Covers the size recorded in onSizeChanged.
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, backgroundPaint)
        // PASS 1: Bodies, each followed by its internal wire paths
        for (comp in components) {
            ComponentRenderer.drawComponent(canvas, comp, false)
            // The segments depend on the external wires passed in; an empty result skips the
            // transform work.
            val segments = comp.getVisualSegments(wires)
            if (segments.isEmpty()) continue

            // Apply the same Canvas transform used to place the component
            val cx = comp.posX.toFloat()
            val cy = comp.posY.toFloat()
            // Local point (lx, ly) lands at posX + (lx - canvasWidth/2) * displayScale. With posX
            // 300, canvasWidth 200 and scale 1.5, local x 0 lands at 150.
            val savedCount = canvas.save()
            canvas.translate(cx, cy)
            // The finally block restores the canvas even if the renderer throws, so one component
            // cannot leave its transform on the next.
            try {
            if (comp.displayScale != 1.0) {
                canvas.scale(comp.displayScale.toFloat(), comp.displayScale.toFloat())
            }
            canvas.translate((-comp.canvasWidth / 2.0).toFloat(), (-comp.canvasHeight / 2.0).toFloat())

            val scaleX = comp.scaleFactorX
            val scaleY = comp.scaleFactorY

            // Layer center in local (unscaled) coordinates, child terminals moved with the slider.
            // Offsets are used unscaled, while image sizes are scaled. An offset of (10,20), a
            // size of 40×30 and scale (1.5, 1) give a centre of (40, 35).
            val getLocalCenter = localCenterOf(comp, scaleX, scaleY)

            // Child terminal 2 gives the Y coordinate for spring alignment
            val child2Layer = comp.functionalLayers.find {
                it.funcType == LayerFuncType.CHILD_TERMINAL && it.childNumber == 2
            }

            // A per-component copy is made so recolouring does not change the shared
            // ComponentRenderer.WIRE_PAINT.
            val internalPaint = Paint(ComponentRenderer.WIRE_PAINT).apply {
                color = 0xFFE91224.toInt()
            }

            for (seg in segments) {
                val fromPos = getLocalCenter(seg.fromLayerIndex)
                val toPos = getLocalCenter(seg.toLayerIndex)

                // A forward entry is used as stored; otherwise the reverse entry is negated;
                // neither gives 0. With "3_5" missing and "5_3" = 0.2, the current is -0.2.
                val forwardKey = "${seg.fromLayerIndex}_${seg.toLayerIndex}"
                val reverseKey = "${seg.toLayerIndex}_${seg.fromLayerIndex}"
                val current = comp.internalCurrents[forwardKey] ?: -(comp.internalCurrents[reverseKey] ?: 0.0)
                val absCurrent = abs(current)

                // Paths under 1 mA are not drawn. Above it the stroke is 2|I| + 0.5 px with a 4 px
                // cap: 0.5 A gives 1.5 px, 2 A hits the cap.
                if (absCurrent < 0.001) continue

                // Stroke width grows with current, capped at 4px
                internalPaint.strokeWidth = min(4.0f, absCurrent.toFloat() * 2f + 0.5f)

                // wave is nullable, so null and false both give a straight line.
                if (seg.wave == true) {
                    // Y coordinate follows child terminal 2 if it exists, otherwise the end point
                    val alignY = (child2Layer?.let { getLocalCenter(it.layerIndex).y } ?: toPos.y).toFloat()
                    ComponentRenderer.drawSpring(canvas, fromPos, toPos, alignY, comp, internalPaint)
                } else {
                    // Solid straight wire
                    val path = Path().apply {
                        moveTo(fromPos.x.toFloat(), fromPos.y.toFloat())
                        lineTo(toPos.x.toFloat(), toPos.y.toFloat())
                    }
                    canvas.drawPath(path, internalPaint)
                }
            }
            } finally {
                canvas.restoreToCount(savedCount)
            }
        }

        // PASS 2: External wires
        wires.forEach { wire ->
            if (wire.points.size < 2) return@forEach
            // Wires with fewer than two points were skipped above; above 0.0001 A a wire is drawn
            // live.
            val mag = abs(wire.current)
            val isLive = mag > 0.0001
            val paint = wirePaint
            if (isLive) {
                // Live width is 10|I| + 0.1 px kept in 0.1 to 40: 0.5 A gives 5.1 px, 4 A or more
                // gives 40 px. Idle wires use a fixed 2 px width.
                paint.strokeWidth = max(0.1f, min(40.0f, mag.toFloat() * 10f + 0.1f))
                paint.color = 0xFFE91224.toInt()
            } else {
                paint.strokeWidth = 2f
                paint.color = 0xFF0F26F8.toInt()
            }
            wirePath.rewind()
            val pts = wire.points
            wirePath.moveTo(pts[0].x.toFloat(), pts[0].y.toFloat())
            for (i in 1 until pts.size) wirePath.lineTo(pts[i].x.toFloat(), pts[i].y.toFloat())
            canvas.drawPath(wirePath, paint)
            if (isLive) {
                // Draw current direction arrows
                // Compute total wire path length
                val segLengths = mutableListOf<Double>()
                // Per-segment lengths and their total drive arrow spacing and placement.
                var totalLen = 0.0
                for (i in 0 until pts.size - 1) {
                    val dx = pts[i+1].x - pts[i].x
                    val dy = pts[i+1].y - pts[i].y
                    val len = hypot(dx, dy)
                    segLengths.add(len)
                    totalLen += len
                }
                // A wire whose points all coincide gets no arrows, but can still get a label.
                if (totalLen >= 0.0001) {
                // Number of arrows proportional to total wire length (min 2, max 5)
                val arrowCount = maxOf(2, min(5, (totalLen / 80).toInt()))
                // Arrow size proportional to current in 3-23px range
                val arrowSize = (min(abs(wire.current), 5.0) * 4 + 3).toFloat()
                // A missing entry means phase 0; the phase moves every arrow along the wire by
                // that fraction of its length, wrapping with % 1.0.
                val phaseOffset = wirePhaseOffsets[wire.id] ?: 0f
                // Direction: forward (positive current) vs reverse
                val forward = wire.current >= 0.0
                // Pre-compute cumulative segment ends once
                val edgeStarts = DoubleArray(segLengths.size)
                var edgeAcc = 0.0
                for (i in segLengths.indices) { edgeAcc += segLengths[i]; edgeStarts[i] = edgeAcc }
                // Draw each arrow evenly spaced
                for (ai in 1..arrowCount) {
                    // Arrows sit at ai / (n + 1) of the length plus the phase: with n = 3 and
                    // phase 0 they sit at 0.25, 0.5 and 0.75.
                    val progress = ((ai.toDouble() / (arrowCount + 1)) + phaseOffset) % 1.0
                    val dist = progress * totalLen
                    // Find which segment this distance falls on
                    var segIdx = segLengths.size - 1
                    // Picks the first segment whose end reaches dist, with a small tolerance,
                    // falling back to the last. With [30, 80] and dist 40 the segment is 1,
                    // traversed 30, length 50, tLocal 0.2.
                    for (i in edgeStarts.indices) {
                        if (dist <= edgeStarts[i] + 0.0001) { segIdx = i; break }
                    }
                    val traversed = if (segIdx > 0) edgeStarts[segIdx - 1] else 0.0
                    val segLen = segLengths[segIdx]
                    val tLocal = if (segLen > 0) (dist - traversed) / segLen else 0.0

                    val p0 = pts[segIdx]
                    val p1 = pts[segIdx + 1]
                    val ax = p0.x + (p1.x - p0.x) * tLocal
                    val ay = p0.y + (p1.y - p0.y) * tLocal

                    // Direction vector for this segment
                    var dx = p1.x - p0.x
                    var dy = p1.y - p0.y
                    // A zero-length segment has no direction, so the previous segment's direction
                    // is borrowed, or the next one's when it is the first; segIdx + 2 exists
                    // because the else branch needs segIdx below the last segment.
                    if (hypot(dx, dy) < 0.0001) {
                        if (segIdx > 0) {
                            dx = pts[segIdx].x - pts[segIdx - 1].x
                            dy = pts[segIdx].y - pts[segIdx - 1].y
                        } else if (segIdx < segLengths.size - 1) {
                            dx = pts[segIdx + 2].x - pts[segIdx + 1].x
                            dy = pts[segIdx + 2].y - pts[segIdx + 1].y
                        }
                    }
                    var angle = atan2(dy, dx)
                    // Negative current turns the arrow by half a turn, so it points back along the
                    // wire.
                    if (!forward) angle += Math.PI  // reverse current → flip arrow

                    // Build arrow triangle
                    val w = arrowSize.toDouble()
                    // The tip lies w ahead of the anchor and the two base corners lie w/2 away at
                    // 135 degrees either side. Angle 0, w 8 and anchor (100, 50) give tip (108,
                    // 50) and corners about (97.17, 52.83) and (97.17, 47.17).
                    val tipX = (ax + cos(angle) * w)
                    val tipY = (ay + sin(angle) * w)
                    val leftAngle = angle + Math.PI * 0.75
                    val rightAngle = angle - Math.PI * 0.75
                    val lx = (ax + cos(leftAngle) * w * 0.5)
                    val ly = (ay + sin(leftAngle) * w * 0.5)
                    val rx = (ax + cos(rightAngle) * w * 0.5)
                    val ry = (ay + sin(rightAngle) * w * 0.5)

                    arrowPath.rewind()
                    arrowPath.moveTo(tipX.toFloat(), tipY.toFloat())
                    arrowPath.lineTo(lx.toFloat(), ly.toFloat())
                    arrowPath.lineTo(rx.toFloat(), ry.toFloat())
                    arrowPath.close()
                    canvas.drawPath(arrowPath, arrowFillPaint)
                    canvas.drawPath(arrowPath, arrowStrokePaint)
                }
                }

                // Draw current value label at wire midpoint
                if (showCurrentLabels && isLive && pts.size >= 2) {
                    // Mid-point along the polyline
                    val midPt = run {
                        // With two points the midpoint is their average; longer polylines are
                        // walked by length.
                        if (pts.size == 2) {
                            Point((pts[0].x + pts[1].x) / 2.0, (pts[0].y + pts[1].y) / 2.0)
                        } else {
                            val segLengths2 = mutableListOf<Double>()
                            var totalLen2 = 0.0
                            for (i in 0 until pts.size - 1) {
                                val dx = pts[i+1].x - pts[i].x
                                val dy = pts[i+1].y - pts[i].y
                                val len = hypot(dx, dy)
                                segLengths2.add(len)
                                totalLen2 += len
                            }
                            // Whole segments are subtracted until half the length falls inside
                            // one. Lengths 30 and 50 give half 40, skip the first, leaving 10 into
                            // the second, so tMid is 0.2.
                            var halfLen = totalLen2 / 2.0
                            var midSegIdx = 0
                            while (midSegIdx < segLengths2.size && halfLen > segLengths2[midSegIdx]) {
                                halfLen -= segLengths2[midSegIdx]
                                midSegIdx++
                            }
                            if (midSegIdx >= segLengths2.size) midSegIdx = segLengths2.size - 1
                            val tMid = halfLen / segLengths2[midSegIdx]
                            val p0 = pts[midSegIdx]; val p1 = pts[midSegIdx + 1]
                            Point(p0.x + (p1.x - p0.x) * tMid, p0.y + (p1.y - p0.y) * tMid)
                        }
                    }
                    val mx = midPt.x.toFloat()
                    val my = midPt.y.toFloat()
                    // Under 1 A the label shows three decimals and otherwise two; Locale.US keeps
                    // a dot as the decimal separator whatever the device locale.
                    val label = when {
                        mag < 0.0001 -> "0.00 A"
                        mag < 0.01 -> String.format(Locale.US, "%.3f A", mag)
                        mag < 1.0 -> String.format(Locale.US, "%.3f A", mag)
                        else -> String.format(Locale.US, "%.2f A", mag)
                    }
                    // my is the text baseline, so the label sits just above the wire midpoint.
                    canvas.drawText(label, mx, my, labelPaint)
                }
            }
        }

        // Draw preview wire (drag preview)
        if (connectStart != null && wirePreviewPoints.size >= 2) {
            previewPath.rewind()
            previewPath.moveTo(wirePreviewPoints[0].x.toFloat(), wirePreviewPoints[0].y.toFloat())
            for (i in 1 until wirePreviewPoints.size) previewPath.lineTo(wirePreviewPoints[i].x.toFloat(), wirePreviewPoints[i].y.toFloat())
            canvas.drawPath(previewPath, previewPaint)
        }

        // PASS 3: Labels on top
        components.forEach { ComponentRenderer.drawComponent(canvas, it, true) }

        // Draw crosshair at drag end point
        if (connectStart != null && wirePreviewPoints.isNotEmpty()) {
            val last = wirePreviewPoints.last()
            val cx = last.x.toFloat()
            val cy = last.y.toFloat()
            val r = 3f  // crosshair half-arm length
            val dotR = 0.5f  // center dot radius
            val saveCount = canvas.save()
            try {
                canvas.drawLine(cx - r, cy, cx + r, cy, crossPaint)
                canvas.drawLine(cx, cy - r, cx, cy + r, crossPaint)
                canvas.drawCircle(cx, cy, dotR, dotPaint)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    // ── Touch handling ───────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // UP/CANCEL/POINTER_DOWN cancel a pending long-press before the gesture detector may consume the event
        when (event.actionMasked) {
            // This runs before the gesture detector, so a pending long press is cancelled even
            // when the detector consumes the event.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                longPressPending = false
                mainHandler.removeCallbacks(longPressRunnable)
            }
        }
        // When the detector reports the event handled, none of the DOWN, MOVE or UP handling below
        // runs for it.
        if (gestureDetector.onTouchEvent(event)) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new DOWN drops any long press left from the previous gesture and schedules a
                // fresh one.
                downX = event.x; downY = event.y; isDragging = false
                // Cancel any pending long-press from previous touch
                longPressPending = false
                mainHandler.removeCallbacks(longPressRunnable)
                hasMoved = false
                longPressX = event.x; longPressY = event.y
                longPressPending = true
                mainHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                // Returning true on DOWN keeps the following MOVE and UP events coming to this
                // view.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX; val dy = event.y - downY
                val dens = density
                // Cancel long-press if the finger moved significantly
                if (longPressPending) {
                    val movedDist = hypot(event.x - longPressX, event.y - longPressY)
                    if (movedDist > 8f * dens) {
                        longPressPending = false
                        mainHandler.removeCallbacks(longPressRunnable)
                    }
                }
                // The same 8 dp, measured from downX and downY, turns the gesture into a drag;
                // everything chosen below uses the down point, so the drag acts on what the finger
                // first pressed.
                if (!isDragging) {
                    val dist = hypot(dx, dy)
                    if (dist > 8f * dens) {
                        isDragging = true
                        // Start drag at the down position
                        val x = downX; val y = downY
                        // Tool type of the first pointer; only a finger gets the junction check.
                        val isFinger = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                        // Every drag starts from a clean state, whatever the previous gesture left
                        // behind.
                        draggedComponentId = -1; dragContext = null; connectStart = null; wirePreviewPoints.clear()
                        savedWirePoints.clear()
                        // Radius 0 returns only components registered in the grid cell that holds
                        // the down point.
                        val nearby = queryNearbyComponents(x.toDouble(), y.toDouble(), 0.0)
                        // Functional layers are checked before terminals so drag_horizontal and
                        // rotary_knob layers stay draggable when terminals overlap them.
                        var startedDragLayer = false
                        for (comp in nearby.asReversed()) {
                            // findLayerAt returns the first matching layer in list order; when
                            // that layer is neither a knob nor a slider with a drag line, the loop
                            // moves on to the next component.
                            val layer = findLayerAt(comp, x, y) ?: continue
                            // The knob centre on screen is modelLeft + (offset + size * scale / 2)
                            // * displayScale. modelLeft 100, offset 20, size 40, scaleX 1 and
                            // displayScale 2 give 180.
                            if (layer.funcType == LayerFuncType.ROTARY_KNOB) {
                                val scaleX = comp.scaleFactorX
                                val scaleY = comp.scaleFactorY
                                val dispScale = comp.displayScale
                                val modelLeft = comp.posX - (comp.canvasWidth / 2.0) * dispScale
                                val modelTop = comp.posY - (comp.canvasHeight / 2.0) * dispScale
                                val layOff = comp.layerOffsets[layer.layerIndex]
                                val imgSz = comp.layerImageSizes[layer.layerIndex]
                                val cx = imgSz[0] * scaleX * dispScale / 2.0 + (layOff[0] * dispScale + modelLeft)
                                val cy = imgSz[1] * scaleY * dispScale / 2.0 + (layOff[1] * dispScale + modelTop)
                                // Angle in degrees, clockwise from straight up: a point right of
                                // the centre gives 90, a point below gives 180.
                                val startAngle = Math.atan2(x - cx, -(y - cy)) * (180.0 / Math.PI)
                                // Records the knob centre and start angle, with the component's
                                // current rotaryAngle as the running total.
                                dragContext = DragLayerContext(comp.id, layer.layerIndex, x.toDouble(), y.toDouble(), 0.0, true, comp.rotaryAngle, cx, cy, startAngle, null)
                                startedDragLayer = true
                                break
                            }
                            // The touch is mapped into design coordinates and projected onto the
                            // drag line: 0 at its first end, 1 at its second, unclamped. A line
                            // from (0,0) to (100,0) and modelX 25 give 0.25; a zero-length line
                            // gives 0.
                            if (layer.funcType == LayerFuncType.DRAG_HORIZONTAL && layer.dragLine != null) {
                                val startPercent = layer.percent ?: 0.0
                                val dl = layer.dragLine!!
                                val dispScale = comp.displayScale
                                val scaleX = comp.scaleFactorX; val scaleY = comp.scaleFactorY
                                val centerX = comp.designWidthPx / 2.0; val centerY = comp.designHeightPx / 2.0
                                val modelX = centerX + (x - comp.posX) / (scaleX * dispScale)
                                val modelY = centerY + (y - comp.posY) / (scaleY * dispScale)
                                val ldx = dl.x2 - dl.x1; val ldy = dl.y2 - dl.y1
                                val lenSq = ldx*ldx + ldy*ldy
                                val startT = if (lenSq == 0.0) 0.0 else ((modelX - dl.x1)*ldx + (modelY - dl.y1)*ldy) / lenSq
                                dragContext = DragLayerContext(comp.id, layer.layerIndex, x.toDouble(), y.toDouble(), startPercent, false, 0.0, null, null, null, startT)
                                startedDragLayer = true
                                break
                            }
                        }
                        if (startedDragLayer) {
                            // Layer drag started — skip wire/component detection
                        } else {
                            // With several terminals close together, no wire is started
                            val hasJunction = hasJunctionCandidates(x.toDouble(), y.toDouble(), isFinger)
                            val tm = if (hasJunction) null
                                else findTargetTerminal(x.toDouble(), y.toDouble(), getSnapRadius().toDouble())
                            if (tm != null) {
                                // Start a wire preview from the terminal
                                val comp = components.find { it.id == tm.compId }
                                val layer = if (tm.isFunctional)
                                    comp?.functionalLayers?.firstOrNull { it.layerIndex == tm.functionalLayerIdx }
                                else
                                    comp?.functionalLayers?.firstOrNull { it.funcType == LayerFuncType.TERMINAL && it.layerIndex == tm.layerIdx }
                                // The functional layer index is null for plain terminals; the
                                // start point is the terminal anchor, not the touch point.
                                connectStart = ConnectStart(
                                    tm.compId, tm.layerIdx,
                                    if (tm.isFunctional) tm.functionalLayerIdx else null,
                                    layer?.terminalType?.value,
                                    layer?.meterRange,
                                    tm.point.x, tm.point.y)
                                // The preview starts at the anchor, so its first point and the
                                // crosshair snap to the terminal.
                                wirePreviewPoints = arrayListOf(Point(tm.point.x, tm.point.y))
                                invalidate()
                            } else {
                                // Fallback: drag the component body under the touch
                                val comp = components.lastOrNull { ComponentRenderer.containsPoint(it, x, y) }
                                if (comp != null) {
                                    // Non-movable panel components cannot be dragged
                                    if (!comp.isNoScale || comp.panelType == null) {
                                        draggedComponentId = comp.id
                                        // Clear last-selected flag if we pick up the selected component
                                        if (draggedComponentId == lastSelectedComponentId) lastSelectedComponentId = -1
                                        // Keeping the offset stops the component centre from
                                        // jumping to the finger.
                                        dragOffsetX = x - comp.posX.toFloat(); dragOffsetY = y - comp.posY.toFloat()
                                        val compId = draggedComponentId
                                        // Save original wire points before drag starts
                                        // so intermediate points can be adjusted linearly
                                        savedWirePoints.clear()
                                        // Point copies mean later edits to w.points cannot change
                                        // the reference polyline used on each move.
                                        wires.filter { it.startCompId == compId || it.endCompId == compId }.forEach { w ->
                                            val copiedPoints = w.points.map { Point(it.x, it.y) }
                                            savedWirePoints[w.id] = copiedPoints
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (isDragging) {
                    val x = event.x; val y = event.y
                    if (dragContext != null) {
                        // A component or layer that vanished mid-drag makes the event consumed
                        // with no change; the layer is taken by list position using the stored
                        // layerIndex.
                        val comp = components.find { it.id == dragContext!!.compId } ?: return true
                        val layer = comp.functionalLayers.getOrNull(dragContext!!.layerIndex) ?: return true
                        if (dragContext!!.isKnob) {
                            // The knob centre and angle convention match those recorded at drag
                            // start.
                            val sAngle = Math.atan2(x - (dragContext!!.knobCenterX ?: 0.0), -(y - (dragContext!!.knobCenterY ?: 0.0))) * (180.0 / Math.PI)
                            var delta = sAngle - (dragContext!!.startKnobAngle ?: 0.0)
                            // The change is measured from the previous move and folded into
                            // (-180, 180], so crossing the seam below the centre does not jump a
                            // full turn. From 170 to a current -170, the raw delta is -340 and
                            // becomes +20.
                            while (delta > 180) delta -= 360; while (delta <= -180) delta += 360
                            // Defaults: a 1 degree step and a 360 degree maximum.
                            val step = layer.stepAngle ?: 1; val maxA = layer.maxAccumAngle ?: 360
                            var newAngle = delta + dragContext!!.lastAngle
                            // The running total may overshoot by less than one step before
                            // snapping back. Step 30 and max 270: 310 becomes 270, -20 is kept,
                            // -40 becomes 0.
                            if (newAngle > maxA + step) newAngle = maxA.toDouble() else if (newAngle < -step) newAngle = 0.0
                            // The unrounded total is stored so small moves add up across events
                            // instead of being lost to rounding.
                            dragContext = dragContext!!.copy(lastAngle = newAngle, startKnobAngle = sAngle)
                            // Rounded to the nearest step and clamped: with step 30, 44 gives 30
                            // and -20 gives -30, clamped to 0. Component and layer both receive
                            // the value.
                            val stepped = Math.rint(newAngle / step.toDouble()) * step.toDouble()
                            val cl = max(0.0, min(maxA.toDouble(), stepped))
                            comp.rotaryAngle = cl; layer.currentAngle = cl
                        } else {
                            // The same design-coordinate projection as at start. The new percent
                            // is the starting percent plus (t - startT), clamped to 0..1: start
                            // 0.4, startT 0.25 and t 0.55 give 0.7. A missing startT makes the
                            // first delta 0.
                            val dl = layer.dragLine ?: return true
                            val dispScale = comp.displayScale
                            val scaleX = comp.scaleFactorX; val scaleY = comp.scaleFactorY
                            val cX = comp.designWidthPx / 2.0; val cY = comp.designHeightPx / 2.0
                            val mX = cX + (x - comp.posX) / (scaleX * dispScale)
                            val mY = cY + (y - comp.posY) / (scaleY * dispScale)
                            val ddx = dl.x2 - dl.x1; val ddy = dl.y2 - dl.y1
                            val lSq = ddx*ddx + ddy*ddy; if (lSq == 0.0) return true
                            val t = ((mX - dl.x1)*ddx + (mY - dl.y1)*ddy) / lSq
                            val st:Double = dragContext!!.startT ?: t
                            val np = max(0.0, min(1.0, t - st + dragContext!!.percent0))
                            // The value is also stored in sliderPercent under the layer's
                            // originalName.
                            layer.percent = np; comp.sliderPercent[layer.originalName] = np
                        }
                        // Knob and slider changes can move terminal anchors, so wire ends on this
                        // component are reset in place to the current anchor or terminal position;
                        // the points between are left alone.
                        val cid = dragContext!!.compId
                        val c = components.find { it.id == cid }
                        if (c != null) { wires.forEach { w ->
                            if (w.points.size >= 2) {
                                if (w.startCompId == cid) { val p = w.points; val lay = w.startLayer; val fl = w.startFunctionalLayer
                                    p[0] = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay) }
                                if (w.endCompId == cid) { val p = w.points; val p1 = w.points.size - 1; val lay = w.endLayer; val fl = w.endFunctionalLayer
                                    p[p1] = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay) }
                            }
                        } }
                        invalidate()
                    } else if (draggedComponentId != -1) {
                        // Update drag position
                        val cid = draggedComponentId
                        val comp = components.find { it.id == cid } ?: return true
                        // Position follows the finger less the offset taken at pickup.
                        comp.posX = (x - dragOffsetX).toDouble(); comp.posY = (y - dragOffsetY).toDouble()
                        // Shift attached wires: endpoint deltas are spread linearly over the saved polyline
                        val c = components.find { it.id == cid }
                        if (c != null) { wires.forEach { w ->
                            if (w.startCompId != cid && w.endCompId != cid) return@forEach
                            // Use the polyline saved before the drag started as reference
                            val origPts = savedWirePoints[w.id] ?: return@forEach
                            if (origPts.size < 2) return@forEach
                            val origStart = origPts[0]
                            val origEnd = origPts[origPts.size - 1]
                            // Each end's shift is spread over the polyline: point i moves by start
                            // * (1 - t) + end * t, t = i / (n - 1). Three points with the start
                            // moved 10 px right shift by 10, 5 and 0; a wire with both ends on
                            // this component moves as a whole.
                            var startDeltaX = 0.0; var startDeltaY = 0.0
                            var endDeltaX = 0.0; var endDeltaY = 0.0
                            if (w.startCompId == cid) {
                                val lay = w.startLayer; val fl = w.startFunctionalLayer
                                val np = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay)
                                startDeltaX = np.x - origStart.x; startDeltaY = np.y - origStart.y
                            }
                            if (w.endCompId == cid) {
                                val lay = w.endLayer; val fl = w.endFunctionalLayer
                                val np = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay)
                                endDeltaX = np.x - origEnd.x; endDeltaY = np.y - origEnd.y
                            }
                            // totalPts is at least 2 here, so the division never sees zero.
                            val totalPts = origPts.size
                            // Create a new list instead of mutating wire.points in place
                            val newPts = ArrayList<Point>()
                            for (i in 0 until totalPts) {
                                val t = i.toDouble() / (totalPts - 1)
                                val nx = origPts[i].x + (endDeltaX * t + startDeltaX * (1.0 - t))
                                val ny = origPts[i].y + (t * endDeltaY + (1.0 - t) * startDeltaY)
                                newPts.add(Point(nx, ny))
                            }
                            // Rebuilding from the snapshot on each move keeps errors from piling
                            // up across events.
                            w.points = newPts
                        }}
                        invalidate(); return true
                    } else if (connectStart != null) {
                        // Extend the wire preview with points at least 5px apart
                        val last = wirePreviewPoints.lastOrNull()
                        if (last == null || hypot(x - last.x, y - last.y) > 5.0) {
                            wirePreviewPoints.add(Point(x.toDouble(), y.toDouble()))
                        }
                        invalidate()
                    }
                }
                return true
            }
            // CANCEL also commits a drag through completeConnection, so an interrupted gesture
            // keeps its result.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    completeConnection(event.x, event.y)
                } else {
                    // A gesture that never became a drag counts as a click, but only on UP.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                       super.performClick()
                    }
                }
                isDragging = false
                return true
            }
        }
        // Other actions, such as POINTER_DOWN, go to View's default handling.
        return super.onTouchEvent(event)
    }

    // Finishes the current drag on release
    private fun completeConnection(x: Float, y: Float) {
        // The three drag states are exclusive and checked in the order the MOVE handler sets them.
        if (dragContext != null) {
            dragContext = null
            invalidate()
            // Circuit is recomputed on release
            onCircuitRefresh?.invoke()
        } else if (draggedComponentId != -1) {
            val compId = draggedComponentId
            // After the linear spread the ends are snapped exactly to the component's anchors,
            // each on a new list, and the listener gets a copy of the wire list.
            val c = components.find { it.id == compId }
            if (c != null) {
                wires.forEach { w ->
                    if (w.startCompId == compId || w.endCompId == compId) {
                        if (w.startCompId == compId) {
                            val lay = w.startLayer
                            val fl = w.startFunctionalLayer
                            val pt = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay)
                            val newPts = w.points.toMutableList(); newPts[0] = pt; w.points = newPts
                        }
                        if (w.endCompId == compId) {
                            val lay = w.endLayer
                            val fl = w.endFunctionalLayer
                            val pt = if (fl >= 0) ComponentRenderer.getLayerAnchor(c, fl) else ComponentRenderer.getTerminalPosition(c, lay)
                            val newPts = w.points.toMutableList(); val lastIdx = newPts.size - 1; newPts[lastIdx] = pt; w.points = newPts
                        }
                    }
                }
                onWiresChanged?.invoke(wires.toList())
            }
            // Component drag state is cleared even when the component no longer exists.
            draggedComponentId = -1
            savedWirePoints.clear()
            invalidate(); return
        } else if (connectStart != null) {
            // The release point is searched with the snap radius and no junction check, so the
            // nearest-ranked terminal is taken.
            val tc = findTargetTerminal(x.toDouble(), y.toDouble(), getSnapRadius().toDouble())

            val tcCompId = tc?.compId ?: -1
            val tcLayerIdx = tc?.layerIdx ?: -1
            val tcFuncLayerIdx = tc?.functionalLayerIdx ?: -1
            val tcIsFunc = tc?.isFunctional ?: false
            val tcPoint = tc?.point

            // The same terminal as the start, on the same component, is rejected; a functional
            // target matches the start only when the start was functional too.
            val samePlateLayer = if (tcCompId == connectStart!!.compId) {
                if (tcIsFunc) connectStart!!.functionalLayerIdx != null && tcFuncLayerIdx == connectStart!!.functionalLayerIdx
                else tcLayerIdx == connectStart!!.layerIdx
            } else false

            // With no target, or the start terminal as target, the preview is dropped and no wire
            // is made.
            if (tcCompId != -1 && !samePlateLayer && tcPoint != null) {
                val startPoint = Point(connectStart!!.x, connectStart!!.y)
                val pts: MutableList<Point>
                // A drawn preview keeps the finger's path, starting at the start anchor, with the
                // target anchor appended after the last finger point.
                if (wirePreviewPoints.size >= 2) {
                    pts = wirePreviewPoints.toMutableList()
                    pts.add(tcPoint)
                } else {
                    pts = mutableListOf(startPoint)
                    val dx = tcPoint.x - startPoint.x
                    val dy = tcPoint.y - startPoint.y
                    // Within 30 px on both axes, detours 40 or 80 px out are tried horizontally,
                    // then vertically; the first clear of every bounding box wins, else the first.
                    // dx 20 and dy -10 give hOff 40 and vOff -40; dx 0 gives -40.
                    if (abs(dx) <= 30.0 && abs(dy) <= 30.0) {
                        // Short hop: try detours that avoid component bounding boxes
                        val hOff = if (dx > 0.0) 40.0 else -40.0
                        val vOff = if (dy > 0.0) 40.0 else -40.0
                        val candidates = listOf(
                            listOf(Point(startPoint.x+hOff, startPoint.y), Point(tcPoint.x+hOff, tcPoint.y)),
                            listOf(Point(startPoint.x, startPoint.y+vOff), Point(tcPoint.x, tcPoint.y+vOff)),
                            listOf(Point(startPoint.x+hOff*2, startPoint.y), Point(tcPoint.x+hOff*2, tcPoint.y)),
                            listOf(Point(startPoint.x, startPoint.y+vOff*2), Point(tcPoint.x, tcPoint.y+vOff*2))
                        )
                        val chosen = candidates.firstOrNull { !routeCollides(startPoint, tcPoint, it) }
                        if (chosen != null) pts.addAll(chosen)
                        else { pts.add(Point(startPoint.x+hOff, startPoint.y)); pts.add(Point(tcPoint.x+hOff, tcPoint.y)) }
                    } else {
                        // Longer hops get a bend at half the larger axis: start (0,0) to (100,40)
                        // routes through (50,0) and (50,40).
                        if (abs(dx) >= abs(dy)) { pts.add(Point(startPoint.x+dx/2.0, startPoint.y)); pts.add(Point(startPoint.x+dx/2.0, tcPoint.y)) }
                        else { pts.add(Point(startPoint.x, startPoint.y+dy/2.0)); pts.add(Point(tcPoint.x, startPoint.y+dy/2.0)) }
                    }
                    pts.add(tcPoint)
                }
                var startLayerIdx = connectStart!!.layerIdx
                val startFuncLayerIdx = connectStart!!.functionalLayerIdx ?: -1
                // The lookup returns the index it matched, so a functional start gets its own
                // index as startLayer when that layer exists, else -1; the end below works the
                // same way.
                if (startLayerIdx == -1 && startFuncLayerIdx >= 0) {
                    val comp = components.find { it.id == connectStart!!.compId }
                    if (comp != null) {
                        startLayerIdx = comp.functionalLayers.find { it.layerIndex == startFuncLayerIdx }?.layerIndex ?: -1
                    }
                }
                var finalEndLayerIdx = tcLayerIdx
                if (finalEndLayerIdx == -1 && tcFuncLayerIdx >= 0) {
                    val comp = components.find { it.id == tcCompId }
                    if (comp != null) {
                        finalEndLayerIdx = comp.functionalLayers.find { it.layerIndex == tcFuncLayerIdx }?.layerIndex ?: -1
                    }
                }
                // Takes the shared counter's value and increments it for the next wire.
                val newWire = WireData(id = IdCounter.counter++, startCompId = connectStart!!.compId, startLayer = startLayerIdx,
                    endCompId = tcCompId, endLayer = finalEndLayerIdx, points = pts,
                    startFunctionalLayer = startFuncLayerIdx, endFunctionalLayer = tcFuncLayerIdx)
                val startComp = components.find { it.id == connectStart!!.compId }
                val startFuncIdx = connectStart!!.functionalLayerIdx
                // Wires ending on terminal layers are pinned to the recorded start point and the
                // target anchor.
                if (startComp != null && startFuncIdx != null && startFuncIdx >= 0) {
                    val startLayer = startComp.functionalLayers.find { it.layerIndex == startFuncIdx }
                    if (startLayer != null && isTerminalLayer(startLayer)) {
                        val newPts = newWire.points.toMutableList(); newPts[0] = startPoint; newWire.points = newPts
                    }
                }
                val endComp = components.find { it.id == tcCompId }
                if (endComp != null && tcIsFunc && tcFuncLayerIdx >= 0) {
                    val endLayer = endComp.functionalLayers.find { it.layerIndex == tcFuncLayerIdx }
                    if (endLayer != null && isTerminalLayer(endLayer)) {
                        val newPts = newWire.points.toMutableList(); newPts[newPts.size - 1] = tcPoint; newWire.points = newPts
                    }
                }
                // The new list is handed to the listener; this view's wires stay unchanged until
                // it is assigned back.
                onWiresChanged?.invoke(wires + newWire)
            }
            // The preview always ends here, whether or not a wire was made.
            connectStart = null; wirePreviewPoints.clear(); invalidate(); return
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    // ── Size ─────────────────────────────────────────────────────

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Sizes are stored before the callbacks run, so listeners reading them see the new values.
        canvasWidth = w.toFloat(); canvasHeight = h.toFloat()
        onCanvasSizeChange?.invoke(canvasWidth, canvasHeight)
        // Report the view's position on screen for drop-target calculation
        val loc = IntArray(2); getLocationOnScreen(loc)
        onCanvasPositionChange?.invoke(loc[0].toFloat(), loc[1].toFloat())
    }

    // ─── Spatial Index for Performance ───
    private val spatialGrid = mutableMapOf<String, ArrayList<ComponentModel>>()
    /**
     * A point at (250, -30) falls in cell "2,-1", since floor rounds negatives down.
     */
    private val gridCellSize = 100.0  // pixels per grid cell
    @JvmField var lastHoveredComponentId: Int = -1
    private var gridDirty = true

    /**
     * Bounds are position plus or minus half the component canvas times displayScale: centre 150
     * and width 100 span 100 to 200, cells 1 and 2. A failure skips that component or leaves it
     * partly filed.
     */
    private fun rebuildGrid() {
        if (!gridDirty) return
        spatialGrid.clear()
        components.forEach { comp ->
            val bounds = try {
                val displayScale = comp.displayScale
                val halfWidth = comp.canvasWidth / 2.0 * displayScale
                val halfHeight = comp.canvasHeight / 2.0 * displayScale
                Rect(
                    comp.posX - halfWidth, comp.posY - halfHeight,
                    comp.posX + halfWidth, comp.posY + halfHeight)
            } catch (_: Exception) { return@forEach }
            // Add component to all grid cells it overlaps
            try {
                val minCellX = floor(bounds.left / gridCellSize).toInt()
                val maxCellX = floor(bounds.right / gridCellSize).toInt()
                val minCellY = floor(bounds.top / gridCellSize).toInt()
                val maxCellY = floor(bounds.bottom / gridCellSize).toInt()
                for (cx in minCellX..maxCellX) {
                    for (cy in minCellY..maxCellY) {
                        val key = "$cx,$cy"
                        spatialGrid.getOrPut(key) { arrayListOf() }.apply {
                            // The contains check keeps a component from being listed twice in one
                            // cell.
                            if (!contains(comp)) add(comp)
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        gridDirty = false
    }

    /**
     * Covers the square of cells around the point, not a circle, so results are coarse and callers
     * still test precisely. LinkedHashSet removes components met in several cells and keeps
     * first-seen order.
     */
    fun queryNearbyComponents(x: Double, y: Double, radius: Double): List<ComponentModel> {
        rebuildGrid()
        val minX = floor((x - radius) / gridCellSize).toInt()
        val maxX = floor((x + radius) / gridCellSize).toInt()
        val minY = floor((y - radius) / gridCellSize).toInt()
        val maxY = floor((y + radius) / gridCellSize).toInt()
        val out = LinkedHashSet<ComponentModel>()
        for (cx in minX..maxX) {
            for (cy in minY..maxY) {
                spatialGrid["$cx,$cy"]?.let { cell ->
                    out.addAll(cell)
                }
            }
        }
        return out.toList()
    }

    /** Check if a polyline route intersects any component's bounding box */
    private fun routeCollides(start: Point, end: Point, mid: List<Point>): Boolean {
        val allPts = mutableListOf<Point>()
        allPts.add(start)
        allPts.addAll(mid)
        allPts.add(end)
        for (seg in 0 until allPts.size - 1) {
            val s = allPts[seg]
            val t = allPts[seg + 1]
            for (comp in components) {
                if (comp.id == -1) continue
                val bb = comp.boundingBox
                val minX = bb.left; val minY = bb.top; val maxX = bb.right; val maxY = bb.bottom
                val segMinX = minOf(s.x, t.x); val segMaxX = maxOf(s.x, t.x)
                val segMinY = minOf(s.y, t.y); val segMaxY = maxOf(s.y, t.y)
                // Quick overlap test before cross products
                if (segMaxX < minX || segMinX > maxX || segMaxY < minY || segMinY > maxY) continue
                // Edge-edge intersection test
                val edges = listOf(
                    Edge(minX, minY, maxX, minY),
                    Edge(minX, maxY, maxX, maxY),
                    Edge(minX, minY, minX, maxY),
                    Edge(maxX, minY, maxX, maxY))
                for (edge in edges) {
                    val p1 = Point(edge.x1, edge.y1)
                    val p2 = Point(edge.x2, edge.y2)
                    val d1 = segmentCross(s, t, p1)
                    val d2 = segmentCross(s, t, p2)
                    val d3 = segmentCross(p1, p2, s)
                    val d4 = segmentCross(p1, p2, t)
                    // Zero cross products mean collinear points and fall back to a box check;
                    // otherwise a proper crossing needs each segment's ends on opposite sides of
                    // the other.
                    if ((d1 == 0.0 && isPointOnSegment(s, p1, t)) ||
                        (d2 == 0.0 && isPointOnSegment(s, p2, t)) ||
                        (d3 == 0.0 && isPointOnSegment(p1, s, p2)) ||
                        (d4 == 0.0 && isPointOnSegment(p1, t, p2)) ||
                        ((d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0))) {
                        return true // collision
                    }
                }
            }
        }
        return false
    }

    /** Cross product of (a - o) and (b - o) */
    private fun segmentCross(o: Point, a: Point, b: Point): Double =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    /**
     * -1 means no component is being dragged.
     */
    private var draggedComponentId = -1
    private var dragOffsetX = 0f; private var dragOffsetY = 0f
    @JvmField var connectStart: ConnectStart? = null
    private var dragContext: DragLayerContext? = null
    /**
     * The first point is the start anchor; later points follow the finger.
     */
    @JvmField var wirePreviewPoints = ArrayList<Point>()
    /**
     * Keyed by wire id; each value is a fraction of the wire length that shifts its arrows.
     */
    private val wirePhaseOffsets = mutableMapOf<Int, Float>()
    // Wire points saved when a component drag starts, so they can be adjusted linearly
    private val savedWirePoints = mutableMapOf<Int, List<Point>>()
    @JvmField var lastSelectedComponentId: Int = -1  // component selected via click

    companion object {
        /**
         * The first point wins: with minDist 36 and (0,0) listed, (30,10) at about 31.6 px is
         * rejected.
         */
        fun addPointIfFar(
            x: Double,
            y: Double,
            minDist: Double,
            list: MutableList<Point>) {
            for (p in list) { if (hypot(x - p.x, y - p.y) <= minDist) return }
            list.add(Point(x, y))
        }

        /**
         * The projection is clamped to the segment. Point (5,5) on (0,0)-(10,0) gives 5; point
         * (-3,4) clamps to the first end and also gives 5. A zero-length segment measures to its
         * endpoint.
         */
        @JvmStatic
        fun pointToSegmentDistance(
            px: Double,
            py: Double,
            x1: Double,
            y1: Double,
            x2: Double,
            y2: Double): Double {
            val dx = x2 - x1; val dy = y2 - y1
            val lenSq = dx * dx + dy * dy
            return if (lenSq == 0.0) {
                hypot(px - x1, py - y1)
            } else {
                val t = max(
                    0.0,
                    min(1.0, ((px - x1) * dx + (py - y1) * dy) / lenSq)
                )
                hypot(px - (x1 + t * dx), py - (y1 + t * dy))
            }
        }

        /** Find the first functional layer at position (x, y) in a component.
         *  Drag layers also match near their drag line. */
        @JvmStatic
        fun findLayerAt(comp: ComponentModel, x: Float, y: Float): FunctionalLayer? {
            // Returns the first layer in list order whose on-screen rectangle holds the point;
            // offsets and image sizes are indexed by layerIndex.
            val displayScale = comp.displayScale
            val modelLeft = comp.posX - (comp.canvasWidth / 2.0) * displayScale
            val modelTop = comp.posY - (comp.canvasHeight / 2.0) * displayScale
            comp.functionalLayers.forEach { layer ->
                val layOff = comp.layerOffsets[layer.layerIndex]
                val imgSz = comp.layerImageSizes[layer.layerIndex]
                if (layer.funcType == LayerFuncType.DRAG_HORIZONTAL) {
                    // Slider image is shifted along its drag line by the current percent
                    var offX = layOff[0]
                    var offY = layOff[1]
                    if (layer.dragLine != null) {
                        // The slider image moves by (percent - basePercent) times the drag line,
                        // both defaulting to 0.5: line dx 100, percent 0.8, base 0.5 and scaleX 2
                        // shift offX by 60.
                        val p = if (layer.percent != null) layer.percent!! else 0.5
                        val base = if (layer.basePercent != null) layer.basePercent!! else 0.5
                        val dl = layer.dragLine!!
                        val lineDx = dl.x2 - dl.x1; val lineDy = dl.y2 - dl.y1; val lDelta = p - base
                        offX = comp.scaleFactorX * (lineDx * lDelta) + layOff[0]
                        offY = comp.scaleFactorY * (lDelta * lineDy) + layOff[1]
                    }
                    val left = modelLeft + offX * displayScale
                    val top = modelTop + offY * displayScale
                    val w = comp.scaleFactorX * imgSz[0] * displayScale
                    val h = comp.scaleFactorY * imgSz[1] * displayScale
                    if (x >= left && x <= left + w && y >= top && y <= top + h) return layer
                    // Touch close to the drag line also selects the slider
                    if (layer.dragLine != null) {
                        val dl = layer.dragLine!!
                        // Same mapping as the drag code; the 20-unit tolerance is in design units,
                        // so its screen size grows with the scale factors.
                        val mapX = (x.toDouble() - comp.posX) / (comp.scaleFactorX * comp.displayScale) + (comp.designWidthPx / 2.0)
                        val mapY = (y.toDouble() - comp.posY) / (comp.scaleFactorY * comp.displayScale) + (comp.designHeightPx / 2.0)
                        val dist = pointToSegmentDistance(
                            mapX,
                            mapY,
                            dl.x1,
                            dl.y1,
                            dl.x2,
                            dl.y2
                        )
                        if (dist <= 20.0) return layer
                    }
                } else {
                    val left = modelLeft + layOff[0] * displayScale
                    val top = modelTop + layOff[1] * displayScale
                    val w = comp.scaleFactorX * imgSz[0] * displayScale
                    val h = comp.scaleFactorY * imgSz[1] * displayScale
                    if (x >= left && x <= left + w && y >= top && y <= top + h) return layer
                }
            }
            return null
        }

        /**
         * Covers TERMINAL and CHILD_TERMINAL and does not exclude EARTH, unlike the named-terminal
         * checks.
         */
        fun isTerminalLayer(layer: FunctionalLayer) =
            layer.funcType == LayerFuncType.TERMINAL || layer.funcType == LayerFuncType.CHILD_TERMINAL
        /**
         * True when a lies in the box spanned by p and b; callers use it only after a zero cross
         * product, where that means a is on the segment.
         */
        fun isPointOnSegment(
            p: Point,
            a: Point,
            b: Point): Boolean = a.x <= max(p.x, b.x) && a.x >= min(p.x, b.x) && a.y <= max(p.y, b.y) && a.y >= min(p.y, b.y)
    }
}
