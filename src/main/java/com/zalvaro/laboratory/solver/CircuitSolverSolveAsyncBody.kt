/*
 * Solves the circuit at one instant by modified nodal analysis and stores the outcome as a
 * CircuitSnapshot. Terminals become string keys in a UnionFind. Pins are welded to their matching
 * layers, overlapping terminal rectangles are merged, and AC_NEG layers are joined with EARTH
 * layers, which yields dense node ids. Internal connections and wires become resistor branches,
 * and DC_POS/DC_NEG and AC_POS layers become voltage sources. Each connected group gets one
 * reference node, then the reduced [G B; C D] system is solved and voltages and branch currents
 * are written back. Every return path stores snapshot and lastFingerprint together, so a later
 * call with the same signature can reuse the result.
 */
package com.zalvaro.laboratory.solver

import com.zalvaro.laboratory.model.BranchInfo
import com.zalvaro.laboratory.model.CircuitSnapshot
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.model.Rect
import com.zalvaro.laboratory.model.WireData
import com.zalvaro.laboratory.parser.FunctionalLayer
import com.zalvaro.laboratory.parser.LayerFuncType
import com.zalvaro.laboratory.parser.TerminalType
import kotlin.math.max

/**
 * Returns null when the linear system yields no solution or a group ends up with no reference
 * node; otherwise it returns a snapshot with isClosed set.
 */
fun CircuitSolver.solveAsyncBody(components: List<ComponentModel>, wires: List<WireData>, time: Double): CircuitSnapshot?
{
    // 获取功能层的边界矩形
    val getLayerRect: (ComponentModel, FunctionalLayer) -> Rect? = LayerBounds
    // A cached snapshot is reused only when it is non-null and lastFingerprint equals the value SolverFunctions.inputSignature
    // gives for these inputs, so a stored null result is always recomputed.
    val cached = snapshot
    val sig = SolverFunctions.inputSignature(components, wires, time)
    val result: SolveResult = if (cached != null && lastFingerprint == sig) {
        SolveResult(cached, sig)
    } else {
        // ============================================================
        // 第一阶段：基础电网络
        // ============================================================
        val snapshot = CircuitSnapshot()
        // Keys are "<id>_p_<pin index>" for physical pins and "<id>_f_<layerIndex>" for TERMINAL
        // or CHILD_TERMINAL layers, and every later step addresses terminals by these strings.
        val uf = UnionFind()

        // 1. 注册所有独立的终端（物理引脚与功能层）
        for (comp in components) {
            for (i in comp.terminals.indices) {
                uf.add("${comp.id}_p_$i")
            }
            for (fl in comp.functionalLayers) {
                if (fl.funcType == LayerFuncType.TERMINAL || fl.funcType == LayerFuncType.CHILD_TERMINAL) {
                    uf.add("${comp.id}_f_${fl.layerIndex}")
                }
            }
        }

        // 2. 核心拓扑打通：将元器件“外壳引脚”与“内部功能层接线柱”焊接在一起
        for (comp in components) {
            for (i in comp.terminals.indices) {
                val t = comp.terminals[i]
                val pKey = "${comp.id}_p_$i"
                val matchingFl = comp.functionalLayers.firstOrNull {
                    (it.funcType == LayerFuncType.TERMINAL || it.funcType == LayerFuncType.CHILD_TERMINAL) && it.terminalId == t.localId
                }
                if (matchingFl != null) {
                    val fKey = "${comp.id}_f_${matchingFl.layerIndex}"
                    // Only the first terminal-type layer whose terminalId equals the pin's localId
                    // is welded. A pin with no match stays separate unless the overlap merge or a
                    // wire joins it.
                    uf.union(pKey, fKey)
                }
            }
        }

        // 3. 提取所有元器件的真实画布矩形
        val allRects = mutableMapOf<String, Rect>()
        for (comp in components) {
            val halfW = comp.canvasWidth / 2.0f
            val halfH = comp.canvasHeight / 2.0f
            val scale = comp.displayScale

            // 提取外壳电气引脚的矩形 (`_p`)
            for (i in comp.terminals.indices) {
                val t = comp.terminals[i]
                val pKey = "${comp.id}_p_$i"
                // Pin positions are local coordinates measured from the canvas centre, then
                // scaled. For example, posX 100, localX 30, canvasWidth 40 and displayScale 2 give
                // absX 100 + (30 − 20) × 2 = 120, and the 8-unit half size makes a box from 112 to
                // 128.
                val absX = comp.posX + (t.localX - halfW) * scale
                val absY = comp.posY + (t.localY - halfH) * scale
                val size = 8.0f
                allRects[pKey] = Rect(absX - size, absY - size, absX + size, absY + size)
            }
        }
        for (comp in components) {
            // 提取内部功能层接线柱的专属矩形 (`_f`)
            for (fl in comp.functionalLayers) {
                if (fl.funcType == LayerFuncType.TERMINAL || fl.funcType == LayerFuncType.CHILD_TERMINAL) {
                    val fKey = "${comp.id}_f_${fl.layerIndex}"
                    // Terminal layers for which getLayerRect returns null get no rectangle, so
                    // they never take part in the overlap merge below.
                    val layerRect = getLayerRect(comp, fl)
                    if (layerRect != null) {
                        allRects[fKey] = layerRect
                    }
                }
            }
        }

        // 4. 动态空间碰撞合并（基础电路器件不参与）
        val basicCircuitIds = components.filter { it.topCategory == "基本电路" }.map { it.id }.toSet()
        val tIds = allRects.keys.toList()
        for (i in tIds.indices) {
            val idA = tIds[i]
            val rectA = allRects[idA]!!
            // The component id is the text before the first underscore, and a key whose prefix
            // does not parse as an Int is skipped.
            val baseIdA = idA.split("_")[0].toIntOrNull() ?: continue

            for (j in i + 1 until tIds.size) {
                val idB = tIds[j]
                val rectB = allRects[idB]!!
                val baseIdB = idB.split("_")[0].toIntOrNull() ?: continue

                // 同一元器件内部的端子不相互合并
                if (baseIdA == baseIdB) continue

                // 跳过基础电路器件
                if (basicCircuitIds.contains(baseIdA) || basicCircuitIds.contains(baseIdB)) continue

                // 空间相接触检测
                if (rectA.left <= rectB.right && rectA.right >= rectB.left &&
                    rectA.top <= rectB.bottom && rectA.bottom >= rectB.top) {
                    // The bounds test is inclusive, so rectangles that only share an edge are
                    // still joined. Each pair of keys is compared once, which is quadratic in the
                    // number of terminals.
                    uf.union(idA, idB)
                }
            }
        }

        // 5. 将所有交流负极与所有接地端合并
        val earthNodes = mutableListOf<String>()
        for (comp in components) {
            for (fl in comp.functionalLayers) {
                if (fl.terminalType == TerminalType.EARTH) {
                    earthNodes.add("${comp.id}_f_${fl.layerIndex}")
                }
            }
        }
        // earthNodes is gathered in a full pass first, so each AC_NEG layer is joined with EARTH
        // layers of every component, including later ones.
        for (comp in components) {
            for (fl in comp.functionalLayers) {
                if (fl.terminalType == TerminalType.AC_NEG) {
                    val fKey = "${comp.id}_f_${fl.layerIndex}"
                    for (earthKey in earthNodes) {
                        uf.union(fKey, earthKey)
                    }
                }
            }
        }

        // 6. 统计独立节点
        val nodeGroups = uf.groups()
        // Node ids are handed out 0, 1, 2, … in the iteration order of uf.groups(), one per group,
        // so nodeCount ends as the group count and ids index arrays of that size directly.
        val nodeIdMap = mutableMapOf<String, Int>()
        var nodeCount = 0
        for ((_, members) in nodeGroups) {
            for (m in members) {
                nodeIdMap[m] = nodeCount
            }
            nodeCount++
        }

        // 7. 构建内部电阻与外部跳线支路
        val resistors = mutableListOf<ResistorBranch>()
        for (comp in components) {
            for (conn in comp.getElectricalConnections(wires)) {
                val fKeyA = "${comp.id}_f_${conn.fromLayerIndex}"
                val nodeA = nodeIdMap[fKeyA]
                val fKeyB = "${comp.id}_f_${conn.toLayerIndex}"
                val nodeB = nodeIdMap[fKeyB]
                // No branch is added when a connection end is missing from nodeIdMap or both ends
                // share a node, since a self-loop's four stamps cancel to zero in the matrix.
                if (nodeA != null && nodeB != null && nodeA != nodeB) {
                    val resistance = conn.resistance
                    // A null resistance, or one rejected by SolverFunctions.isUnusableResistance, becomes 0.001 ohm.
                    val r = if (resistance != null && !SolverFunctions.isUnusableResistance(resistance)) resistance else 0.001
                    resistors.add(ResistorBranch(nodeA, nodeB, r, "int_${comp.id}_${conn.fromLayerIndex}_${conn.toLayerIndex}", Pair(comp.id, conn.fromLayerIndex), Pair(comp.id, conn.toLayerIndex)))
                }
            }
        }

        for (wire in wires) {
            // A wire end uses its functional layer key when that index is 0 or more, and the
            // physical pin key otherwise. Each wire linking two different nodes becomes a fixed
            // 0.001 ohm branch.
            val startKeyA = if (wire.startFunctionalLayer >= 0) "${wire.startCompId}_f_${wire.startFunctionalLayer}"
            else "${wire.startCompId}_p_${wire.startLayer}"
            val nodeA = nodeIdMap[startKeyA]

            val endKeyA = if (wire.endFunctionalLayer >= 0) "${wire.endCompId}_f_${wire.endFunctionalLayer}"
            else "${wire.endCompId}_p_${wire.endLayer}"
            val nodeB = nodeIdMap[endKeyA]

            if (nodeA != null && nodeB != null && nodeA != nodeB) {
                // Pin references are kept only for ends whose component id is not −1. A null
                // reference is later stored as (−1, −1) in BranchInfo.
                resistors.add(ResistorBranch(nodeA, nodeB, 0.001, "wire_${wire.id}", if (wire.startCompId != -1) Pair(wire.startCompId, wire.startLayer) else null, if (wire.endCompId != -1) Pair(wire.endCompId, wire.endLayer) else null))
            }
        }

        // 8. 构建电压源支路
        val vsources = mutableListOf<VoltageSource>()

        // The adjacency covers resistor branches only, because it is filled before any voltage
        // source exists. It feeds the reachability search for AC sources without their own AC_NEG.
        val graphAdj = Array(nodeCount) { mutableSetOf<Int>() }
        for (res in resistors) { graphAdj[res.nodeA].add(res.nodeB); graphAdj[res.nodeB].add(res.nodeA) }

        for (comp in components) {
            // DC 电压源
            val posFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.DC_POS }
            val negFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.DC_NEG }
            // Only the first DC_POS and first DC_NEG layer of a component count, and no source is
            // added when both resolve to the same node.
            if (posFl != null && negFl != null) {
                val posNode = nodeIdMap["${comp.id}_f_${posFl.layerIndex}"]
                val negNode = nodeIdMap["${comp.id}_f_${negFl.layerIndex}"]
                if (posNode != null && negNode != null && posNode != negNode) {
                    vsources.add(VoltageSource(posNode, negNode, SolverFunctions.dcVoltage(comp), comp.id))
                }
            }

            // AC 电压源
            val acPosFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.AC_POS }
            if (acPosFl != null) {
                val acPosNode = nodeIdMap["${comp.id}_f_${acPosFl.layerIndex}"]
                if (acPosNode != null) {
                    var acNegNode: Int? = null
                    val acNegFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.AC_NEG }
                    if (acNegFl != null) {
                        acNegNode = nodeIdMap["${comp.id}_f_${acNegFl.layerIndex}"]
                    }
                    // Without its own AC_NEG node, the source takes the first EARTH node, in
                    // component order, that differs from the positive node and appears in the set
                    // from SolverFunctions.reachableNodes. If none is found, no AC source is added.
                    if (acNegNode == null) {
                        val connectedToPos = SolverFunctions.reachableNodes(graphAdj, acPosNode)
                        for (otherComp in components) {
                            val earthFl = otherComp.functionalLayers.firstOrNull { it.terminalType == TerminalType.EARTH }
                            if (earthFl != null) {
                                val earthNode = nodeIdMap["${otherComp.id}_f_${earthFl.layerIndex}"]
                                if (earthNode != null && earthNode != acPosNode && connectedToPos.contains(earthNode)) {
                                    acNegNode = earthNode
                                    break
                                }
                            }
                        }
                    }
                    if (acNegNode != null && acNegNode != acPosNode) {
                        // The time argument reaches only SolverFunctions.acVoltage here, so it
                        // affects the AC source values and nothing else in the network.
                        vsources.add(VoltageSource(acPosNode, acNegNode, SolverFunctions.acVoltage(comp, time), comp.id))
                    }
                }
            }
        }

        // 9. 按连通分量选取参考地节点
        val groupSets = UnionFind()
        // A second UnionFind over node ids joins nodes linked by resistors or voltage sources.
        // Each resulting group is a separate subcircuit that needs its own zero-volt reference, or
        // the matrix would be singular.
        for (i in 0 until nodeCount) groupSets.add(i.toString())
        for (res in resistors) groupSets.union(res.nodeA.toString(), res.nodeB.toString())
        for (vs in vsources) groupSets.union(vs.posNode.toString(), vs.negNode.toString())
        val groups = groupSets.groups()

        val groupGrounds = mutableMapOf<String, Int>()
        val isGrounded = BooleanArray(nodeCount) { false }

        for ((groupKey, nodeStrSet) in groups) {
            val groupNodes = nodeStrSet.map { it.toInt() }
            val candidates = mutableListOf<CandidateInfo>()
            for (comp in components) {
                val acNegFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.AC_NEG }
                val earthFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.EARTH }
                val dcNegFl = comp.functionalLayers.firstOrNull { it.terminalType == TerminalType.DC_NEG }

                // Priorities are 0 for AC_NEG, 1 for EARTH and 2 for DC_NEG, taken from the first
                // such layer of each component.
                SolverFunctions.addGroundCandidate(acNegFl, 0, comp, nodeIdMap, groupNodes, candidates)
                SolverFunctions.addGroundCandidate(earthFl, 1, comp, nodeIdMap, groupNodes, candidates)
                SolverFunctions.addGroundCandidate(dcNegFl, 2, comp, nodeIdMap, groupNodes, candidates)
            }

            if (candidates.isNotEmpty()) {
                // sortBy is stable, so the lowest priority value wins and ties go to the earliest
                // component. For example, if a DC_NEG and an EARTH layer are both candidates, the
                // group is grounded at the EARTH node.
                candidates.sortBy { it.priority }
                val bestNode = candidates[0].node
                groupGrounds[groupKey] = bestNode
                isGrounded[bestNode] = true
            } else if (vsources.isNotEmpty()) {
                var attached = false
                for (vs in vsources) {
                    if (groupNodes.contains(vs.posNode) || groupNodes.contains(vs.negNode)) {
                        attached = true
                        break
                    }
                }

                if (attached) {
                    // With no candidate, the group is referenced to the negative node of the first
                    // voltage source touching it.
                    val targetVs = vsources.firstOrNull { groupNodes.contains(it.posNode) || groupNodes.contains(it.negNode) }
                    if (targetVs != null) {
                        val vsNeg = targetVs.negNode
                        groupGrounds[groupKey] = vsNeg
                        isGrounded[vsNeg] = true
                    } else {
                        this.lastFingerprint = sig
                        this.snapshot = null
                        return null
                    }
                } else if (groupNodes.isEmpty()) {
                    this.lastFingerprint = sig
                    this.snapshot = null
                    return null
                } else {
                    // A group with no candidate and no touching source takes its first node as the
                    // reference.
                    val fallback = groupNodes[0]
                    groupGrounds[groupKey] = fallback
                    isGrounded[fallback] = true
                }
            } else if (groupNodes.isEmpty()) {
                this.lastFingerprint = sig
                this.snapshot = null
                return null
            } else {
                // 没有候选时取第一个节点作为参考地，防止矩阵奇异
                val fallback = groupNodes[0]
                groupGrounds[groupKey] = fallback
                isGrounded[fallback] = true
            }
        }

        // ============================================================
        // 第二阶段：构建 MNA 矩阵 ([G B; C D] X = RHS)
        // ============================================================
        val rootsSet = LinkedHashSet<Int>()
        // LinkedHashSet drops duplicate references and keeps their order. A reference node is
        // fixed at 0 V and removed from the unknowns.
        for (root in groupGrounds.values) rootsSet.add(root)
        val unknownNodes = mutableListOf<Int>()
        // nodeToVector maps a node id to its row in the reduced system, or −1 for reference nodes.
        // For example, with nodeCount 3 and node 0 grounded, nodes 1 and 2 become rows 0 and 1.
        val nodeToVector = IntArray(nodeCount) { -1 }

        val dim = nodeCount
        for (i in 0 until dim) {
            if (!rootsSet.contains(i)) {
                nodeToVector[i] = unknownNodes.size
                unknownNodes.add(i)
            }
        }
        val nodeVec = unknownNodes.size
        val vsVec = vsources.size
        val matrixSize = nodeVec + vsVec
        // With no unknown voltage and no source there is nothing to solve, so the new snapshot is
        // marked closed and stored without filling its maps.
        if (matrixSize == 0) {
            snapshot.isClosed = true
            val result = SolveResult(snapshot, sig)
            this.lastFingerprint = result.fingerprint
            this.snapshot = result.snapshot
            return result.snapshot
        }

        val g = Array(nodeVec) { DoubleArray(nodeVec) }
        val b = Array(nodeVec) { DoubleArray(vsVec) }
        val c = Array(vsVec) { DoubleArray(nodeVec) }
        val d = Array(vsVec) { DoubleArray(vsVec) }
        val rhs = DoubleArray(matrixSize)

        // 装配电导矩阵 G（电阻支路）
        for (res in resistors) {
            val na = res.nodeA
            val nb = res.nodeB
            // The 1e-15 floor avoids division by zero, so a zero resistance becomes a conductance
            // of 1e15.
            val conductance = 1.0 / max(res.resistance, 1e-15)
            val vA = nodeToVector[na]
            val vB = nodeToVector[nb]
            val isRootA = rootsSet.contains(na)
            val isRootB = rootsSet.contains(nb)

            // This is the usual conductance stamp. Terms for a reference node are dropped because
            // its voltage is 0, so a branch between two reference nodes adds nothing.
            if (!isRootA && !isRootB) {
                g[vA][vA] += conductance
                g[vB][vB] += conductance
                g[vA][vB] -= conductance
                g[vB][vA] -= conductance
            } else if (!isRootA && isRootB) {
                g[vA][vA] += conductance // 直接拨到地位
            } else if (isRootA && !isRootB) {
                g[vB][vB] += conductance
            }
        }

        // 装配 B、C 矩阵与电压源右端项
        for (k in 0 until vsVec) {
            val vs = vsources[k]
            val p = vs.posNode
            val n = vs.negNode
            val vP = nodeToVector[p]
            val vN = nodeToVector[n]
            val isRootP = rootsSet.contains(p)
            val isRootN = rootsSet.contains(n)

            // B holds +1/−1 at the source terminals and C mirrors it, so row nodeVec + k states
            // V(pos) − V(neg) = voltage, and D stays zero. For example, one 1000 ohm branch and a
            // 5 V source from node 1 to reference node 0 give [[0.001, 1], [1, 0]]·[V1, I] = [0,
            // 5], so V1 = 5 and I = −0.005.
            if (!isRootP) { b[vP][k] = 1.0; c[k][vP] = 1.0 } // Vec 映射 +1
            if (!isRootN) { b[vN][k] = -1.0; c[k][vN] = -1.0 } // Vec 映射 -1

            rhs[nodeVec + k] = vs.voltage // U_source 填入电压限定列
        }

        // 拼接分块矩阵并求解
        val bigMatrix = Array(matrixSize) { DoubleArray(matrixSize) }
        for (i in 0 until nodeVec) {
            for (j in 0 until nodeVec) bigMatrix[i][j] = g[i][j]
            for (j in 0 until vsVec) bigMatrix[i][nodeVec + j] = b[i][j]
        }
        for (i in 0 until vsVec) {
            for (j in 0 until nodeVec) bigMatrix[nodeVec + i][j] = c[i][j]
            for (j in 0 until vsVec) bigMatrix[nodeVec + i][nodeVec + j] = d[i][j]
        }

        val solution = SolverFunctions.solveLinearSystem(bigMatrix, rhs)
        // A null result from SolverFunctions.solveLinearSystem is cached as a null snapshot for this sig.
        if (solution == null) {
            val result = SolveResult(null, sig)
            this.lastFingerprint = result.fingerprint
            this.snapshot = result.snapshot
            return result.snapshot
        }

        // ============================================================
        // 第三阶段：固化计算结果到快照 (反解电势与支路电流)
        // ============================================================
        val nodeVoltagesArr = DoubleArray(nodeCount) { 0.0 }
        // Solution entries 0 until nodeVec are node voltages in unknownNodes order, and reference
        // nodes are then pinned to 0.
        for (i in 0 until nodeVec) nodeVoltagesArr[unknownNodes[i]] = solution[i]
        for (root in rootsSet) nodeVoltagesArr[root] = 0.0

        // X 中 `nodeVec` 之后为各电压源支路的电流
        val vsrcCurrents = solution.copyOfRange(nodeVec, matrixSize)

        snapshot.terminalNodeMap.clear()
        // terminalNodeMap keeps every terminal key, including those on reference nodes.
        // nodeVoltages below lists only non-reference nodes as "node_<id>", so a node absent there
        // is a reference at 0 V.
        for ((key, nodeId) in nodeIdMap) snapshot.terminalNodeMap[key] = nodeId

        snapshot.nodeVoltages.clear()
        for (i in 0 until nodeCount) {
            if (!rootsSet.contains(i)) {
                snapshot.nodeVoltages["node_$i"] = nodeVoltagesArr[i]
            }
        }

        snapshot.branchMap.clear()
        for (res in resistors) {
            // Current is positive from nodeA to nodeB. A 1000 ohm branch with nodeA at 5 V and
            // nodeB at the reference gives 5 / 1000 = 0.005.
            val vDiff = nodeVoltagesArr[res.nodeA] - nodeVoltagesArr[res.nodeB]
            val iRes = vDiff / max(res.resistance, 1e-15)
            snapshot.branchMap[res.id] = BranchInfo(iRes, res.refP1 ?: Pair(-1, -1), res.refP2 ?: Pair(-1, -1))
        }
        for (k in 0 until vsVec) {
            // The index k keeps keys distinct when one component adds both a DC and an AC source.
            // Source currents keep the solution's sign, such as −0.005 in the example above.
            snapshot.branchMap["vsrc_${vsources[k].compId}_$k"] = BranchInfo(
                vsrcCurrents[k],
                Pair(vsources[k].compId, -1),
                Pair(vsources[k].compId, -1)
            )
        }

        snapshot.isClosed = true
        val result = SolveResult(snapshot, sig)
        result
    }
    // Cache hits and completed solves both end here, storing the result so a later call with the
    // same signature returns it without solving.
    this.lastFingerprint = result.fingerprint
    this.snapshot = result.snapshot
    return result.snapshot
}
