/*
 * Holds the full runtime state of one electrical component that is built from a layered image
 * package: its identity, canvas geometry, per-layer images and offsets, parsed functional layers,
 * terminals and switch, drag and damage state. createFromLayers loads the layer config, or falls
 * back to a default box, and works out the scale and canvas size. It keeps only the layers that
 * have an image, and from the same z-sorted order it builds index-aligned lists of paths, scaled
 * offsets, unscaled offsets, functional layers and bitmaps. buildInternalConnections derives
 * resistive links between terminal layers from the node count, the active toggle group, drag
 * positions, the broken flag and recorded internal currents. getElectricalConnections and
 * getVisualSegments both rebuild those links on every call. adjustToCanvas rescales offsets and
 * terminals from the stored unscaled copies, and only in no-scale mode.
 */
package com.zalvaro.laboratory.model

import android.graphics.Bitmap
import com.zalvaro.laboratory.manager.LayersConfig
import com.zalvaro.laboratory.manager.ResourceLoader
import com.zalvaro.laboratory.manager.TerminalDef
import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.RawLayerInfo
import com.zalvaro.laboratory.parser.TerminalType
import com.zalvaro.laboratory.parser.parseAllLayers
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 电气仿真组件模型 —— 状态管理
 *
 * 持有组件完整运行时状态。
 */
class ComponentModel {

    // ─── 应用级身份 ───
    var id: Int = 0
    /**
     * Set to the name argument at creation; thirdCategory receives the same value.
     */
    var psdFileName: String = ""
    var topCategory: String = ""
    var subCategory: String = ""
    var thirdCategory: String = ""
    /**
     * Set only in no-scale mode from a prefix of the name; adjustToCanvas uses it to choose the
     * vertical anchor.
     */
    var panelType: String? = null

    // ─── 渲染属性 ───
    var canvasWidth: Double = 0.0
    /**
     * canvasWidth and canvasHeight are the rounded on-screen size; scaleFactorX, scaleFactorY and
     * boundingBox are derived from them.
     */
    var canvasHeight: Double = 0.0
    var scale: Double = 1.0
    /**
     * In this class displayScale is read only by boundingBox, where it multiplies the canvas size.
     */
    var displayScale: Double = 1.0
    /**
     * Holds the loaded config width as is, without dividing by density; adjustToCanvas divides it
     * by density again to get the design width.
     */
    var designWidthPx: Double = 0.0
    var designHeightPx: Double = 0.0

    // ─── 图层资源 ───
    var layerImagePaths: MutableList<String> = mutableListOf()
    /**
     * One entry per image-bearing layer in ascending z order, index-aligned with layerImagePaths,
     * rawOffsets, bitmaps and layerImageSizes.
     */
    var layerOffsets: MutableList<DoubleArray> = mutableListOf()
    /**
     * Pixel size of each loaded bitmap, or [0, 0] where loading failed, so the indices stay
     * aligned.
     */
    var layerImageSizes: List<DoubleArray> = mutableListOf()
    /**
     * Holds null where a load failed; getVisibleLayerIndices takes its whole index range as the
     * starting set of visible layers.
     */
    var bitmaps: List<Bitmap?> = mutableListOf()
    /**
     * Index-aligned with rawTerminalOffsets; adjustToCanvas rewrites localX and localY in place by
     * position.
     */
    var terminals: List<TerminalData> = mutableListOf()

    // ─── 功能图层（percent/visible 可变） ───
    var functionalLayers: MutableList<FunctionalLayer> = mutableListOf()

    // ─── 画面位置 ───
    var posX: Double = 0.0
    var posY: Double = 0.0

    // ─── 智能联动模式属性 ───
    var isNoScale: Boolean = false
    /**
     * Filled from the first number followed by "A" or "a" in the name, for example "16A" gives
     * 16.0 and "2.5a" gives 2.5; it stays null when there is no match.
     */
    var currentsMax: Double? = null  // 额定电流（从文件名"xxxA"提取）

    // ─── 动态属性（运行时可变） ───
    var visibleToggleGroup: Int = 0
    var rotaryAngle: Double = 0.0
    /**
     * When true, GOOD and LIGHT layers are hidden, BAD layers are shown, and node–child and meter
     * +/− links are dropped.
     */
    var broken: Boolean = false
    var overloaded: Boolean = false
    var meterRange: Double? = null
    var spiralAmplitude: Double? = null
    var spiralFrequency: Double? = null
    /**
     * Keyed by the slider layer's originalName and holding the clamped 0–1 start position computed
     * at creation.
     */
    var sliderPercent: MutableMap<String, Double> = LinkedHashMap()
    /**
     * Read with keys of the form "fromLayerIndex_toLayerIndex" by the relay logic, and scanned for
     * the largest magnitude by currentAbs.
     */
    var internalCurrents: MutableMap<String, Double> = LinkedHashMap()

    // ─── 原始偏移（与 layerOffsets / terminals 平行） ───
    private var rawOffsets: MutableList<DoubleArray> = mutableListOf()  // 原始偏移（未缩放，用于 adjustToCanvas）
    private var rawTerminalOffsets: MutableList<RawTerminalOffset> = mutableListOf()  // 原始端子偏移
    private var density: Double = 1.0  // 密度，由 createFromLayers 传入

    companion object {
        /**
         * Ids start at 1 and increase by one on each createFromLayers call.
         */
        private var nextId = 1

        /**
         * 构建新的组件模型实例
         * @param density 设计稿密度，options.density 优先
         * @param options 可选创建参数（noScale、canvasWidth 等）
         */
        fun createFromLayers(
            category: String,
            name: String,
            canvasWidthCm: Double,
            canvasHeight: Double,
            availableWidth: Double,
            availableHeight: Double,
            options: CreateOptions? = null,
            density: Double = 1.0
        ): ComponentModel {
            // 参数合法性校验
            require(!category.isBlank()) { "ComponentModel.createFromLayers: category must be a non-empty string" }
            // Blank strings, including whitespace-only ones, fail with IllegalArgumentException
            // before any loading happens.
            require(!name.isBlank()) { "ComponentModel.createFromLayers: name must be a non-empty string" }

            // A density given in options wins over the density parameter.
            val effectiveDensity = options?.density ?: density

            var layersConfig = try {
                ResourceLoader.loadLayersConfig(category, name)
            } catch (e: Exception) {
                // The fallback is an 80×80 design box scaled by density, with no layers, so no
                // images or functional layers are produced, plus "left" and "right" terminals at
                // mid-height.
                android.util.Log.w("ComponentModel", "loadLayersConfig failed for $category/$name: ${e.message}")
                // 兜底：使用默认值构建 LayersConfig
                val defaultWidth = 80.0
                val defaultHeight = 80.0
                val defaultTerminals = arrayOf(
                    TerminalDef(localId = "left", offsetX = 0.0, offsetY = defaultHeight / 2),
                    TerminalDef(localId = "right", offsetX = defaultWidth, offsetY = defaultHeight / 2)
                )
                LayersConfig(
                    defaultWidth * effectiveDensity,
                    defaultHeight * effectiveDensity,
                    listOf(),
                    defaultTerminals.toList()
                )
            }

            val isNoScale = options?.isNoScale ?: false
            // These locals are the config size divided by density, while model.designWidthPx
            // further down keeps the undivided config width.
            val designWidthPx = layersConfig.width / effectiveDensity
            val designHeightPx = layersConfig.height / effectiveDensity

            // 计算有效缩放比例
            val effectiveScale = if (isNoScale && options?.canvasWidth != null && options.canvasWidth > 0) {
                val containerWidth = minOf(options.canvasWidth, designWidthPx)
                containerWidth / designWidthPx
            } else {
                minOf(availableWidth / designWidthPx, availableHeight / designHeightPx)
            }

            val model = ComponentModel()
            model.id = nextId++
            model.psdFileName = name
            model.isNoScale = isNoScale
            model.density = effectiveDensity  // 存储 density，供 adjustToCanvas 使用

            // 从 category 派生 topCategory 和 subCategory
            val segments = category.removePrefix("images/").removePrefix("images").split("/")
            model.topCategory = segments.getOrElse(0) { "" }
            model.subCategory = segments.getOrElse(1) { "" }
            model.thirdCategory = name
            
            // 根据 name 识别 panelType
            if (isNoScale) {
                // Names matching neither prefix leave panelType null, and adjustToCanvas then
                // centers vertically.
                when {
                    name.startsWith("\u5730\u9762") -> model.panelType = "ground"
                    name.startsWith("\u96f6\u706b\u7ebf") -> model.panelType = "live_neutral"
                }
            }

            // 从文件名提取额定电流（"xxxA"）
            val currentsMaxPattern = Regex("(\\d+(\\.\\d+)?)A", RegexOption.IGNORE_CASE)
            currentsMaxPattern.find(name)?.let {
                model.currentsMax = it.groupValues[1].toDouble()
            }

            // 画布尺寸
            model.designWidthPx = layersConfig.width
            model.designHeightPx = layersConfig.height
            // Uses the density-divided design width, so a 400-wide design at scale 0.5 gives
            // canvasWidth 200.
            model.canvasWidth = kotlin.math.round(designWidthPx * effectiveScale)
            model.canvasHeight = kotlin.math.round(designHeightPx * effectiveScale)
            model.scale = effectiveScale

            // posX and posY receive the two position arguments and act as the component's center
            // in boundingBox.
            model.posX = canvasWidthCm
            model.posY = canvasHeight

            // 图层：从 layers 列表提取图片路径和原始偏移
            val sortedConfigLayers = layersConfig.layers.sortedBy { it.z }

            // 构建有效 RawLayerInfo 列表（仅含有 image 的图层）与 LayerInfo ↔ RawLayerInfo 映射索引
            val activeLayerMapping = mutableListOf<Pair<Int, RawLayerInfo>>()
            sortedConfigLayers.forEachIndexed { rawIndex, layer ->
                if (!layer.image.isBlank()) {
                    activeLayerMapping.add(rawIndex to RawLayerInfo(layer.name, layer.image))
                }
            }

            // 从有效图层构建图片路径
            model.layerImagePaths = activeLayerMapping.mapTo(mutableListOf<String>()) { (_, raw) ->
                "$category/$name/${raw.image}"
            }

            // 从有效图层构建偏移（按 canvasWidth/designWidthPx 缩放）
            model.layerOffsets = activeLayerMapping.mapTo(mutableListOf<DoubleArray>()) { (rawIndex, _) ->
                val layer = sortedConfigLayers[rawIndex]
                val effectiveScale = model.canvasWidth / model.designWidthPx
                doubleArrayOf(layer.offsetX * effectiveScale, layer.offsetY * effectiveScale)
            }
            // The unscaled copies let adjustToCanvas rescale from the original values, so repeated
            // calls do not compound.
            model.rawOffsets = activeLayerMapping.mapTo(mutableListOf<DoubleArray>()) { (rawIndex, _) ->
                val layer = sortedConfigLayers[rawIndex]
                doubleArrayOf(layer.offsetX, layer.offsetY)
            }

            // 功能图层：从有效图层解析原始信息
            val rawFuncInfos = activeLayerMapping.map { it.second }
            // The z loop below indexes activeLayerMapping by each result's position, so it relies
            // on parseAllLayers returning entries in input order, with no more entries than
            // inputs.
            model.functionalLayers = parseAllLayers(rawFuncInfos).toMutableList()

            // 动态属性默认值
            model.visibleToggleGroup = 0
            model.rotaryAngle = 0.0

            // 设置 z 值（按有效图层映射索引）
            for (m in model.functionalLayers.indices) {
                val rawIndex = activeLayerMapping[m].first
                model.functionalLayers[m].z = sortedConfigLayers[rawIndex].z
            }

            // 归一化滑块初始 percent
            model.sliderPercent.clear()
            for (fl in model.functionalLayers) {
                if (fl.funcType != LayerFuncType.DRAG_HORIZONTAL || fl.dragLine == null) continue
                val line = fl.dragLine!!
                // The slider's offset is found through fl.layerIndex; layers without an offset at
                // that index are skipped.
                val offset = model.layerOffsets.getOrNull(fl.layerIndex) ?: continue
                // 归一化到设计空间
                val scaleToDesign = model.canvasWidth / model.designWidthPx
                val dcx = offset[0] / scaleToDesign
                val dcy = offset[1] / scaleToDesign
                // 投影计算归一化 percent
                val dx = line.x2 - line.x1
                val dy = line.y2 - line.y1
                val lenSq = dx * dx + dy * dy
                // A zero-length line gives t = 0.
                val t = if (lenSq > 0) {
                    ((dcx - line.x1) * dx + (dcy - line.y1) * dy) / lenSq
                } else 0.0
                // Projections that fall beyond either end of the line clamp to 0 or 1.
                val tClamped = max(0.0, min(1.0, t))
                fl.percent = tClamped
                // basePercent records the resting position; dragOffsetDesign and bladeGap measure
                // movement as percent minus basePercent.
                fl.basePercent = tClamped
                model.sliderPercent[fl.originalName] = tClamped
            }

            // 加载位图（仅有效图层，记录原始像素尺寸）
            model.bitmaps = model.layerImagePaths.map { path ->
                try {
                    // Paths ending in ".enc" pass true as the second argument; any exception is
                    // logged and stored as null, so the lists stay aligned.
                    ResourceLoader.loadBitmap(path, path.endsWith(".enc"))
                } catch (e: Exception) {
                    android.util.Log.w("ComponentModel", "loadBitmap failed for $path: ${e.message}")
                    null
                }
            }.also { bitmaps ->
                model.layerImageSizes = bitmaps.map { bmp ->
                    if (bmp != null) doubleArrayOf(bmp.width.toDouble(), bmp.height.toDouble())
                    else doubleArrayOf(0.0, 0.0)
                }
            }

            // 端子偏移：按 canvasWidth/designWidthPx 缩放
            val scaledTerminals = mutableListOf<TerminalData>()
            // Terminals with an empty localId are skipped, and both lists are appended together,
            // which keeps terminals and rawTerminalOffsets index-aligned.
            model.rawTerminalOffsets = mutableListOf()
            for (t in layersConfig.terminals) {
                if (t.localId.isEmpty()) continue
                val td = TerminalData()
                td.localId = t.localId
                // The same canvas-to-config width ratio as layerOffsets, so terminals line up with
                // the layer images.
                val effectiveScale = model.canvasWidth / model.designWidthPx
                td.localX = t.offsetX * effectiveScale
                td.localY = t.offsetY * effectiveScale
                scaledTerminals.add(td)
                model.rawTerminalOffsets.add(RawTerminalOffset(t.offsetX, t.offsetY))
            }
            model.terminals = scaledTerminals

            return model
        }
    }


    /**
     * 构建所有内部连接（自动根据电气拓扑规则生成）
     * @param wires 可选的导线列表，用于电表连接判定
     */
    private fun buildInternalConnections(wires: List<WireData>? = null): List<InternalConnection> {
        val connections = mutableListOf<InternalConnection>()

        // 排序辅助函数
        fun sortByNumber(layers: List<FunctionalLayer>): List<FunctionalLayer> =
            layers.sortedBy { it.terminalId?.toIntOrNull() ?: 0 }

        // 提取端子图层
        val terminalNodes = functionalLayers.filter {
            it.funcType == LayerFuncType.TERMINAL &&
            it.terminalType == TerminalType.NODE &&
            it.terminalId?.matches(Regex("^(left|right|\\d+)$")) == true &&
            !it.originalName.startsWith("bdh")
        }
        val childTerminals = functionalLayers.filter {
            it.funcType == LayerFuncType.CHILD_TERMINAL
        }

        // 电表端子
        val posMeters = functionalLayers.filter { it.funcType == LayerFuncType.TERMINAL && it.terminalType == TerminalType.METER_POS && it.terminalId?.matches(Regex("^\\+\\d+(\\.\\d+)?[AV]$")) == true }
        val meterNeg = functionalLayers.firstOrNull { it.funcType == LayerFuncType.TERMINAL && it.terminalType == TerminalType.METER_NEG && it.terminalId == "-" }
        // For a meter-only component, the negative terminal is linked to whichever positive range
        // terminal a wire touching this component is attached to.
        if (terminalNodes.isEmpty() && posMeters.isNotEmpty() && meterNeg != null) {
            val connectedWires = wires?.filter { it.startCompId == id || it.endCompId == id } ?: emptyList()
            var targetLayer: FunctionalLayer? = null
            for (wire in connectedWires) {
                // Takes the layer index at this component's end of the wire; the first wire that
                // lands on a positive meter terminal decides the result.
                val otherEnd = if (wire.startCompId == id) wire.startFunctionalLayer else wire.endFunctionalLayer
                targetLayer = functionalLayers.firstOrNull { layer -> layer.layerIndex == otherEnd && layer.funcType == LayerFuncType.TERMINAL && layer in posMeters }
                if (targetLayer != null) break
            }
            if (targetLayer != null) {
                connections.add(InternalConnection(fromLayerIndex = meterNeg.layerIndex, toLayerIndex = targetLayer.layerIndex, resistance = getNumdResistance()))
            }
        }

        // ========== 2端子组件 ==========
        if (terminalNodes.size == 2) {
            val t1 = terminalNodes[0]
            val t2 = terminalNodes[1]
            val hasToggleDisplay = functionalLayers.any { it.funcType == LayerFuncType.TOGGLE_DISPLAY }
            val hasChildTerminals = childTerminals.size >= 2

            // 策略1：伸缩导体（终端间拖动链接）
            val hasDhTd = functionalLayers.any {
                it.funcType == LayerFuncType.DRAG_HORIZONTAL && it.dragType == "dh-td"
            }
            if (hasDhTd) {
                val dhDrags = functionalLayers.filter {
                    it.funcType == LayerFuncType.DRAG_HORIZONTAL && it.dragType == "dh-td"
                }.sortedBy { it.z ?: 0 }
                // Gap is first-blade Y minus second-blade Y, with the two blades taken in z order,
                // each as its offset plus (percent − basePercent)·line dy·scaleFactorY. For
                // example, Y offsets of 100 and 110 with no drag give −10, which is below −5, so
                // the link is made. With fewer than two blades the gap is 0 and no link is made.
                val bladeGap = if (dhDrags.size >= 2) {
                    val off1 = layerOffsets.getOrNull(dhDrags[0].layerIndex)
                    val d1 = dhDrags[0]
                    val off2 = layerOffsets.getOrNull(dhDrags[1].layerIndex)
                    val d2 = dhDrags[1]
                    if (off1 != null && off2 != null && d1.dragLine != null && d2.dragLine != null) {
                        val firstY = off1[1] + ((d1.percent ?: 0.0) - (d1.basePercent ?: 0.0)) * (d1.dragLine!!.y2 - d1.dragLine!!.y1) * scaleFactorY
                        val secondY = off2[1] + ((d2.percent ?: 0.0) - (d2.basePercent ?: 0.0)) * (d2.dragLine!!.y2 - d2.dragLine!!.y1) * scaleFactorY
                        firstY - secondY
                    } else {
                        (off1?.get(1) ?: 0.0) - (off2?.get(1) ?: 0.0)
                    }
                } else 0.0
                if (bladeGap < -5.0) {
                    connections.add(InternalConnection(t1.layerIndex, t2.layerIndex, getNumdResistance()))
                }
            }

            // 策略2：双向开关（开关组）
            val toggleLayers = functionalLayers.filter { it.funcType == LayerFuncType.TOGGLE_DISPLAY }
            val hasToggleLayers = toggleLayers.isNotEmpty()

            // 策略2a：双向开关 + childTerminals
            if (hasToggleLayers && hasChildTerminals) {
                val sortedTs = sortByNumber(terminalNodes)
                val sortedCs = sortByNumber(childTerminals)
                val chain = mutableListOf(sortedTs[0])
                chain.addAll(sortedCs)
                val last = sortedTs[sortedTs.size - 1]
                if (isToggleGroupVisible(0)) chain.add(last)
                val seg = getNumdResistance() / (chain.size - 1)
                for (i in 0 until chain.size - 1) {
                    connections.add(InternalConnection(chain[i].layerIndex, chain[i + 1].layerIndex, seg))
                }
            }

            // 策略2b：双向开关（无childTerminals）
            if (hasToggleLayers && childTerminals.isEmpty()) {
                val activeToggle = toggleLayers.firstOrNull { it.toggleGroup.let { g -> g != null && g != 0 && isToggleGroupVisible(g) } }
                if (activeToggle != null) {
                    connections.add(InternalConnection(t1.layerIndex, t2.layerIndex, getNumdResistance()))
                }
            }

            // 策略3：普通链接
            if (!hasDhTd && !hasToggleDisplay) {
                val sortedTs = sortByNumber(terminalNodes)
                val sortedCs = sortByNumber(childTerminals)
                val chain = arrayListOf(sortedTs[0]) + sortedCs + sortedTs[sortedTs.size - 1]
                val seg = getNumdResistance() / (chain.size - 1)
                for (i in 0 until chain.size - 1) {
                    connections.add(InternalConnection(chain[i].layerIndex, chain[i + 1].layerIndex, seg))
                }
            }
        }

        // 规则1：3节点组件（0-1 / 0-2 切换）
        if (terminalNodes.size == 3) {
            val toggleLayers = functionalLayers.filter { it.funcType == LayerFuncType.TOGGLE_DISPLAY }
            val n0 = terminalNodes.find { it.terminalId == "0" }
            val n1 = terminalNodes.find { it.terminalId == "1" }
            val n2 = terminalNodes.find { it.terminalId == "2" }

            if (toggleLayers.size == 2) {
                if (isToggleGroupVisible(0) && n0 != null && n2 != null) {
                    connections.add(InternalConnection(n0.layerIndex, n2.layerIndex, getNumdResistance())) // 0-2
                } else if (n0 != null && n1 != null) {
                    connections.add(InternalConnection(n0.layerIndex, n1.layerIndex, getNumdResistance())) // 0-1
                }
            } else if (toggleLayers.size == 3) {
                if (isToggleGroupVisible(1) && n0 != null && n1 != null) {
                    connections.add(InternalConnection(n0.layerIndex, n1.layerIndex, getNumdResistance())) // 0-1
                } else if (isToggleGroupVisible(2) && n0 != null && n2 != null) {
                    connections.add(InternalConnection(n0.layerIndex, n2.layerIndex, getNumdResistance())) // 0-2
                }
            }

            // 多电表：-电表连接到已接线的+电表
            if (posMeters.size == 2 && meterNeg != null) {
                val connectedWiresMulti = wires?.filter { it.startCompId == id || it.endCompId == id } ?: emptyList()
                var targetLayer: FunctionalLayer? = null
                for (wire in connectedWiresMulti) {
                    val otherEndLayerIdx = if (wire.startCompId == id) wire.startFunctionalLayer else wire.endFunctionalLayer
                    targetLayer = functionalLayers.firstOrNull { layer ->
                        layer.layerIndex == otherEndLayerIdx
                            && layer.funcType == LayerFuncType.TERMINAL
                            && layer in posMeters
                    }
                    if (targetLayer != null) break
                }
                if (targetLayer != null) {
                    connections.add(InternalConnection(fromLayerIndex = meterNeg.layerIndex, toLayerIndex = targetLayer.layerIndex, resistance = getNumdResistance()))
                }
            }
        }

        // 规则2：4节点组件
        if (terminalNodes.size == 4) {
            // With left and right present this acts as a slider resistor: e0 is child number 2 and
            // e1 is child number 1.
            val hasLeftRight = terminalNodes.any { it.terminalId == "left" } && terminalNodes.any { it.terminalId == "right" }
            val toggleLayers = functionalLayers.filter { it.funcType == LayerFuncType.TOGGLE_DISPLAY }

            if (hasLeftRight) {
                val left = terminalNodes.find { it.terminalId == "left" }
                val right = terminalNodes.find { it.terminalId == "right" }
                val e0 = childTerminals.find { it.childNumber == 2 }
                val e1 = childTerminals.find { it.childNumber == 1 }

                // If any of the four is missing, the links gathered so far are returned
                // immediately, and the broken filter at the end is not applied.
                if (left == null || right == null || e0 == null || e1 == null) return connections

                val tdPercent = getTdPercent()
                val nummaxValue = getNummaxValue()

                // 主路径：left-e0 Xl, right-e0 (nummax-Xl)
                connections.add(InternalConnection(left.layerIndex, e0.layerIndex, tdPercent * nummaxValue))
                connections.add(InternalConnection(right.layerIndex, e0.layerIndex, (1 - tdPercent) * nummaxValue))

                // e1 到数字节点
                val numberedTerminals = terminalNodes.filter { it.terminalId?.matches(Regex("^\\d+$")) == true }
                for (dt in numberedTerminals) {
                    // 0.001 serves as the near-zero resistance of a closed contact here and in the
                    // relay and double-switch rules.
                    connections.add(InternalConnection(e1.layerIndex, dt.layerIndex, 0.001))
                }

                // e1到e0 0.001
                connections.add(InternalConnection(e1.layerIndex, e0.layerIndex, 0.001))
            } else if (toggleLayers.isNotEmpty()) {
                // 双开关型：两组独立的闭合通路（1-2 和 3-4），取第一个可见的非 0 开关组
                for (toggle in toggleLayers) {
                    val toggleGroup = toggle.toggleGroup ?: continue
                    if (toggleGroup == 0 || !isToggleGroupVisible(toggleGroup)) continue

                    val n1 = terminalNodes.find { it.terminalId == "1" }
                    val n2 = terminalNodes.find { it.terminalId == "2" }
                    if (n1 != null && n2 != null) {
                        connections.add(InternalConnection(n1.layerIndex, n2.layerIndex, 0.001))
                    }

                    val n3 = terminalNodes.find { it.terminalId == "3" }
                    val n4 = terminalNodes.find { it.terminalId == "4" }
                    if (n3 != null && n4 != null) {
                        connections.add(InternalConnection(n3.layerIndex, n4.layerIndex, 0.001))
                    }
                    break
                }
            }
        }

        // 规则3：5节点组件（继电器型）
        if (terminalNodes.size == 5) {
            val numberedTerminals = terminalNodes.filter { it.terminalId?.matches(Regex("^\\d+$")) == true }
            val aboveTen = numberedTerminals.filter { it.terminalId?.toInt()!! > 10 }
            // Relay shape: two numbered ids above 10 form the coil through the single child, with
            // numd split in half, for example 200 gives 100 per side. The contacts switch from 0–1
            // to 0–2 once the current under the c0→d2 key exceeds the trigger current.
            if (aboveTen.size == 2 && childTerminals.size == 1) {
                val c0 = childTerminals[0]
                val d1 = aboveTen[0]
                val d2 = aboveTen[1]

                val res = getNumdResistance() / 2
                connections.add(InternalConnection(d1.layerIndex, c0.layerIndex, res))
                connections.add(InternalConnection(c0.layerIndex, d2.layerIndex, res))

                // 驱动逻辑
                val node0 = terminalNodes.find { it.terminalId == "0" }
                val node1 = terminalNodes.find { it.terminalId == "1" }
                val node2 = terminalNodes.find { it.terminalId == "2" }

                if (node0 != null && node1 != null && node2 != null) {
                    // The key must match the one read in updateRelayState so the drawn switch
                    // state and the contacts agree.
                    val current = internalCurrents["${c0.layerIndex}_${d2.layerIndex}"] ?: 0.0
                    if (current.absoluteValue > getRelayTriggerCurrent()) {
                        connections.add(InternalConnection(node0.layerIndex, node2.layerIndex, 0.001))
                    } else {
                        connections.add(InternalConnection(node0.layerIndex, node1.layerIndex, 0.001))
                    }
                }
            } else if (aboveTen.isEmpty() && childTerminals.size == 2) {
                // 双c型开关
                val sortedC = childTerminals.sortedBy { it.childNumber ?: 0 }
                val c1 = sortedC[0]
                val c2 = sortedC[1]

                val u1 = terminalNodes.find { it.terminalId == "1" }
                val u2 = terminalNodes.find { it.terminalId == "2" }
                val u3 = terminalNodes.find { it.terminalId == "3" }
                val u4 = terminalNodes.find { it.terminalId == "4" }
                val u5 = terminalNodes.find { it.terminalId == "5" }

                if (u1 != null && u2 != null && u3 != null && u4 != null && u5 != null) {
                    connections.add(InternalConnection(u1.layerIndex, c1.layerIndex, getNumdResistance()))
                    connections.add(InternalConnection(u2.layerIndex, c1.layerIndex, getNumdResistance()))
                    connections.add(InternalConnection(u3.layerIndex, c1.layerIndex, getNumdResistance()))
                    connections.add(InternalConnection(u4.layerIndex, c2.layerIndex, getNumdResistance()))
                    connections.add(InternalConnection(u5.layerIndex, c2.layerIndex, getNumdResistance()))
                    connections.add(InternalConnection(c1.layerIndex, c2.layerIndex, getNumdResistance()))
                }
            }
        }

        // 断线处理：过滤掉所有 节点↔子端子 和 +电表↔-电表 连接
        if (broken) {
            // The lookups below treat layerIndex as a position in functionalLayers.
            fun isXn(layer: FunctionalLayer?) = layer != null && layer.funcType == LayerFuncType.TERMINAL && layer.terminalType == TerminalType.NODE && !layer.originalName.startsWith("bdh")
            fun isChild(layer: FunctionalLayer?) = layer != null && layer.funcType == LayerFuncType.CHILD_TERMINAL
            fun isMeterNeg(layer: FunctionalLayer?) = layer != null && layer.funcType == LayerFuncType.TERMINAL && layer.terminalType == TerminalType.METER_NEG
            fun isMeterPos(layer: FunctionalLayer?) = layer != null && layer.funcType == LayerFuncType.TERMINAL && layer.terminalType == TerminalType.METER_POS

            val filtered = mutableListOf<InternalConnection>()
            for (conn in connections) {
                val fromLayer = functionalLayers.getOrNull(conn.fromLayerIndex)
                val toLayer = functionalLayers.getOrNull(conn.toLayerIndex)
                val isXnConn = (isXn(fromLayer) && isChild(toLayer)) || (isXn(toLayer) && isChild(fromLayer))
                val isPnConn = (isMeterNeg(fromLayer) && isMeterPos(toLayer)) || (isMeterPos(fromLayer) && isMeterNeg(toLayer))
                if (isXnConn || isPnConn) continue
                filtered.add(conn)
            }
            return filtered
        }

        return connections
    }

    /**
     * 获取继电器触发电流值
     */
    fun getRelayTriggerCurrent(): Double {
        // Reads the number captured by this pattern from thirdCategory; it falls back to 0.01 when
        // the pattern is missing, the number is unparsable (such as "1.2"."3"), NaN, or not
        // positive.
        val regex = Regex("""触发电流([0-9.]+)安培""")
        val match = regex.find(thirdCategory)
        val amp = if (match != null && match.groupValues.size > 1) match.groupValues[1].toDoubleOrNull() else null
        return if (amp != null && !amp.isNaN() && amp > 0) amp else 0.01
    }

    /**
     * 获取可视化线段（用于绘制参考）
     */
    fun getVisualSegments(wires: List<WireData>? = null): List<VisualSegment> {
        val childTerminals = functionalLayers.filter { it.funcType == LayerFuncType.CHILD_TERMINAL }
        // Components with fewer than two child terminals get no segments, and the connections are
        // not even built.
        if (childTerminals.size <= 1) return emptyList()
        
        // A null visible flag is kept; only an explicit false drops a link.
        val internalConnections = buildInternalConnections(wires).filter { it.visible != false }
        
        fun isLeftOrRight(layer: FunctionalLayer?) = layer?.terminalId == "left" || layer?.terminalId == "right"
        fun isChild2(layer: FunctionalLayer?) = layer?.funcType == LayerFuncType.CHILD_TERMINAL && layer?.childNumber == 2
        
        return internalConnections.map { conn ->
            val fromLayer = functionalLayers.getOrNull(conn.fromLayerIndex)
            val toLayer = functionalLayers.getOrNull(conn.toLayerIndex)
            
            // Flags links between left/right and child number 2, which are the main slider path in
            // the four-node rule.
            val isSliderPath = (isLeftOrRight(fromLayer) && isChild2(toLayer)) || (isLeftOrRight(toLayer) && isChild2(fromLayer))
            VisualSegment(conn.fromLayerIndex, conn.toLayerIndex, isSliderPath)
        }
    }

    /**
     * 更新继电器状态
     */
    fun updateRelayState() {
        val terminals = functionalLayers.filter {
            it.funcType == LayerFuncType.TERMINAL &&
            it.terminalType == TerminalType.NODE &&
            it.terminalId?.matches(Regex("^(left|right|\\d+)$")) == true &&
            !it.originalName.startsWith("bdh")
        }
        // Uses the same node filter and relay test as buildInternalConnections; any other shape
        // leaves visibleToggleGroup unchanged.
        if (terminals.size != 5) return

        // Ids that cannot be parsed count as 0, so they are never above ten.
        val aboveTen = terminals.filter { (it.terminalId?.toIntOrNull() ?: 0) > 10 }
        val childTerminals = functionalLayers.filter { it.funcType == LayerFuncType.CHILD_TERMINAL }

        if (aboveTen.size == 2 && childTerminals.size == 1) {
            val c0 = childTerminals[0]
            val d2 = aboveTen[1]
            val current = internalCurrents["${c0.layerIndex}_${d2.layerIndex}"] ?: 0.0
            // Group 2 shows the energized contact and group 1 the resting one, matching the 0–2
            // and 0–1 links.
            visibleToggleGroup = if (current.absoluteValue > getRelayTriggerCurrent()) 2 else 1
        }
    }

    /**
     * 获取电气连接（用于电流计算）
     * 从内部连接推导
     */
    fun getElectricalConnections(wires: List<WireData>? = null): List<ElectricalConnection> {
        // Rebuilds the internal links and copies each visible one as a plain from/to/resistance
        // triple.
        val internalConnections = buildInternalConnections(wires).filter { it.visible != false }
        val connections = mutableListOf<ElectricalConnection>()
        for (conn in internalConnections) {
            connections.add(ElectricalConnection(
                conn.fromLayerIndex,
                conn.toLayerIndex,
                conn.resistance
            ))
        }
        return connections
    }

    /**
     * 获取拖动偏移（设计像素）
     */
    val dragOffsetDesign: DragOffset get() {
        // Movement is the drag-line vector times (percent − basePercent). For example, line
        // (0,0)→(200,50) with percent 0.6 and base 0.2 gives (80, 20). A null percent falls back
        // to base, giving zero movement.
        val dragLayer = getMasterDragLayer() ?: return DragOffset(0.0, 0.0)

        val line = dragLayer.dragLine ?: return DragOffset(0.0, 0.0)
        val percentVal = dragLayer.percent ?: dragLayer.basePercent ?: 0.0
        val baseVal = dragLayer.basePercent ?: 0.0
        val dx = (line.x2 - line.x1) * (percentVal - baseVal)
        val dy = (line.y2 - line.y1) * (percentVal - baseVal)
        return DragOffset(dx, dy)
    }

    /**
     * 获取主拖动图层
     */
    fun getMasterDragLayer(): FunctionalLayer? {
        // Returns the first horizontal drag layer in list order, that is, the lowest z among the
        // kept layers.
        return functionalLayers.find { it.funcType == LayerFuncType.DRAG_HORIZONTAL }
    }

    /**
     * 获取开关图层
     */
    fun getToggleLayers(): List<FunctionalLayer> {
        return functionalLayers.filter { it.funcType == LayerFuncType.TOGGLE_DISPLAY }
    }

    /**
     * 获取 numd 参数 numdResistance 值
     */
    fun getNumdResistance(): Double {
        for (layer in functionalLayers) {
            // The first NUM_D layer with a value wins; 0.001 is returned when there is none.
            if (layer.funcType == LayerFuncType.NUM_D && layer.numdResistance != null) return layer.numdResistance!!
        }
        return 0.001
    }

    /**
     * 获取 nummax 参数 value 值
     */
    fun getNummaxValue(): Double {
        for (layer in functionalLayers) {
            // The first NUM_MAX layer with a value wins; 100.0 is the default.
            if (layer.funcType == LayerFuncType.NUM_MAX && layer.params.value != null) return layer.params.value!!
        }
        return 100.0
    }

    /**
     * 获取 dh-td 归一化百分比（Xl/nummax 比例）
     */
    fun getTdPercent(): Double {
        for (layer in functionalLayers) {
            if (layer.funcType == LayerFuncType.DRAG_HORIZONTAL && layer.dragType == "dh-td") {
                // The first dh-td layer returns its percent, else its basePercent, else 0.0; the
                // 0.5 below applies only when no dh-td layer exists.
                return layer.percent ?: layer.basePercent ?: return 0.0
            }
        }
        return 0.5
    }

    /**
     * 获取当前电流绝对值（最大值）
     */
    val currentAbs: Double get() {
        // Returns 0.0 when no currents are recorded.
        var maxAbs = 0.0
        internalCurrents.values.forEach {
            val value = it.absoluteValue
            if (value > maxAbs) {
                maxAbs = value
            }
        }
        return maxAbs
    }

    /**
     * 组件世界坐标边界框（中心对齐：posX/posY 为中心）
     */
    val boundingBox: Rect get() {
        // For example, a 200×100 canvas at displayScale 1 centered on (500, 300) spans left 400,
        // top 250, right 600, bottom 350.
        val halfWidth = canvasWidth / 2.0 * displayScale
        val halfHeight = canvasHeight / 2.0 * displayScale
        return Rect(
            left = posX - halfWidth,
            top = posY - halfHeight,
            right = posX + halfWidth,
            bottom = posY + halfHeight
        )
    }

    /** 获取设计像素→屏幕像素的水平缩放比例 */
    val scaleFactorX: Double get() {
        // Guards against division by a zero or negative design size by falling back to 1.
        if (designWidthPx <= 0.0) return 1.0
        return canvasWidth / designWidthPx
    }

    /** 获取设计像素→屏幕像素的垂直缩放比例 */
    val scaleFactorY: Double get() {
        if (designHeightPx <= 0.0) return 1.0
        return canvasHeight / designHeightPx
    }

    /**
     * 获取当前应该可见的图层索引集合（应用级显隐+开关过滤）
     */
    fun getVisibleLayerIndices(): Set<Int> {
        val indices = mutableSetOf<Int>()
        // Starts from every bitmap index, including those whose bitmap failed to load.
        for (i in bitmaps.indices) {
            indices.add(i)
        }

        // 根据开关组状态过滤图层
        val toggles = getToggleLayers()
        for (fl in toggles) {
            // Toggle layers whose group differs from the active one are hidden; a null group never
            // equals the Int, so such layers are always hidden.
            if (fl.toggleGroup != visibleToggleGroup) {
                indices.remove(fl.layerIndex)
            }
        }

        // 应用损坏状态显隐逻辑
        val brokenLayers = functionalLayers.filter {
            it.funcType == LayerFuncType.GOOD ||
                    it.funcType == LayerFuncType.BAD ||
                    it.funcType == LayerFuncType.LIGHT
        }
        for (layer in brokenLayers) {
            // Broken state hides GOOD and LIGHT layers and shows BAD layers; otherwise the
            // reverse.
            val shouldVisible = when (layer.funcType) {
                LayerFuncType.GOOD, LayerFuncType.LIGHT -> !broken
                LayerFuncType.BAD -> broken
                else -> true
            }
            if (!shouldVisible) {
                indices.remove(layer.layerIndex)
            }
        }

        return indices
    }

    /**
     * 判断指定开关组当前是否激活
     */
    fun isToggleGroupVisible(group: Int): Boolean {
        return visibleToggleGroup == group
    }

    /**
     * 画幅适配：将画面按画布容器实际大小进行尺寸适配
     * 包括：按新比例缩放图层与端子偏移、更新画布尺寸与位置
     * 
     * @param containerWidth 容器实际宽度
     * @param containerHeight 容器实际高度
     */
    fun adjustToCanvas(containerWidth: Double, containerHeight: Double) {
        // 仅 isNoScale 模式下适配
        if (!isNoScale) return
        // Does nothing outside no-scale mode or for non-positive container sizes.
        if (containerWidth <= 0 || containerHeight <= 0) return
        
        // 设计尺寸按 density 换算
        val widthCm = designWidthPx / density
        val heightCm = designHeightPx / density
        
        if (widthCm <= 0 || heightCm <= 0) return

        // Never enlarges: a 300 container with a 400 design gives scale 0.75, a canvas width of
        // 300 and a height of heightCm·0.75.
        val effectiveWidth = minOf(containerWidth, widthCm)
        val newScale = effectiveWidth / widthCm
        scale = newScale
        canvasWidth = effectiveWidth
        canvasHeight = heightCm * newScale

        // 内部像素空间的相对缩放比例
        val relScale = effectiveWidth / designWidthPx

        val n = layerOffsets.size
        for (i in 0 until n) {
            // Rebuilding from rawOffsets keeps repeated calls from compounding the scaling.
            val original = rawOffsets.getOrNull(i) ?: continue
            layerOffsets[i] = doubleArrayOf(
                original[0] * relScale,
                original[1] * relScale
            )
        }

        for (i in terminals.indices) {
            // Terminals are updated in place through the shared TerminalData objects,
            // index-aligned with rawTerminalOffsets.
            val rawTerm = rawTerminalOffsets.getOrNull(i) ?: continue
            terminals[i].localX = rawTerm.offsetX * relScale
            terminals[i].localY = rawTerm.offsetY * relScale
        }

        // 重新定位
        posX = containerWidth / 2f
        posY = when (panelType) {
            "ground" -> containerHeight - canvasHeight / 2f
            "live_neutral" -> canvasHeight / 2f
            else -> containerHeight / 2f
        }
    }

}
