/*
 * Turns placed lab components and user wires into a schematic. buildCircuitGraph registers pin and
 * terminal-layer keys in a union-find, merges them through layer links, overlapping terminal
 * rectangles, the earth rule and wires, numbers the resulting groups as nodes, classifies each
 * component as a SymbolType and assigns its terminals to roles A to E through mapTerminalsByType
 * and its helpers. The layout methods share caller-owned maps of boxes, node points and anchors
 * and mutate them in place: anchors come from buildTerminalAnchors, node points are derived from
 * anchor positions, and orientation, snapping, separation and routing read them. The remaining
 * methods draw symbols on an Android Canvas.
 */
package com.zalvaro.laboratory.schematic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.ElectricalConnection;
import com.zalvaro.laboratory.model.Rect;
import com.zalvaro.laboratory.model.TerminalData;
import com.zalvaro.laboratory.model.WireData;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;
import com.zalvaro.laboratory.parser.TerminalType;
import com.zalvaro.laboratory.solver.SolverFunctions;
import com.zalvaro.laboratory.solver.UnionFind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import util.CoordinateMapper;

/**
 * Holds only static members, so every call works solely on its arguments and the one constant
 * below.
 */
public abstract class SchematicLayout {
    /**
     * Pitch of the layout grid in canvas units; snapBoxToGrid rounds box coordinates to multiples
     * of it.
     */
    static final double SNAP_GRID = 25.0;

    //  拓扑分析
    public static AnalysisResult buildCircuitGraph(List<ComponentModel> components, List<WireData> wires) {
        // Keys join the component id, a 'p' tag with the pin's index in the terminal list or an
        // 'f' tag with a layer index, and underscores; the overlap step later splits a key on '_'
        // and reads its first part back as the component id. All pin and terminal-layer keys are
        // registered in the loops below before any union is made.
        UnionFind unionFind = new UnionFind();

        for (ComponentModel comp : components) {
            int terminalCount = comp.getTerminals().size();
            for (int i = 0; i < terminalCount; i++) {
                String key = CoordinateMapper.join(comp.getId(), "_", "p", "_", i);
                unionFind.add(key);
            }
            // 注册功能层
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getFuncType() == LayerFuncType.TERMINAL || fl.getFuncType() == LayerFuncType.CHILD_TERMINAL) {
                    String key = CoordinateMapper.join(comp.getId(), "_", "f", "_", fl.getLayerIndex());
                    unionFind.add(key);
                }
            }
        }

        // 元件内连接 注册完成后立即合并
        for (ComponentModel comp : components) {
            int terminalCount = comp.getTerminals().size();
            for (int i = 0; i < terminalCount; i++) {
                TerminalData td = comp.getTerminals().get(i);
                String pin = CoordinateMapper.join(comp.getId(), "_", "p", "_", i);
                FunctionalLayer match = null;
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    if ((fl.getFuncType() == LayerFuncType.TERMINAL || fl.getFuncType() == LayerFuncType.CHILD_TERMINAL)
                            && Objects.equals(fl.getTerminalId(), td.getLocalId())) {
                        match = fl;
                        break;
                    }
                }
                if (match != null) {
                    String flKey = CoordinateMapper.join(comp.getId(), "_", "f", "_", match.getLayerIndex());
                    unionFind.union(pin, flKey);
                }
            }
        }

        // 所有端子及功能层矩形
        LinkedHashMap<String, Rect> terminalRects = new LinkedHashMap<>();

        // 1. 收集所有端子矩形
        for (ComponentModel comp : components) {
            double centerX = comp.getCanvasWidth() / 2.0;
            double centerY = comp.getCanvasHeight() / 2.0;
            double dScale = comp.getDisplayScale();

            for (int t = 0; t < comp.getTerminals().size(); t++) {
                TerminalData td = comp.getTerminals().get(t);
                String pinKey = CoordinateMapper.join(comp.getId(), "_", "p", "_", t);

                // 端子中心坐标
                double termImgCx = comp.getPosX() + (td.getLocalX() - centerX) * dScale;
                double termImgCy = comp.getPosY() + (td.getLocalY() - centerY) * dScale;

                // Each pin becomes a 16 by 16 square around its canvas position, found by
                // offsetting the component position by the pin's distance from the image centre
                // times the display scale. Example: posX 100, localX 60, canvas width 80 and scale
                // 2 give a centre x of 100 + (60 - 40) * 2 = 140, so the square spans 132 to 148.
                double termLeft = termImgCx - 8.0;
                double termTop = termImgCy - 8.0;
                double termRight = termImgCx + 8.0;
                double termBottom = termImgCy + 8.0;

                Rect termRect = new Rect(termLeft, termTop, termRight, termBottom);
                terminalRects.put(pinKey, termRect);
            }
        }

        // 2. 收集所有功能层矩形（只收集终端功能层）
        for (ComponentModel comp : components) {
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                // 只收集终端功能层
                if (fl.getFuncType() != LayerFuncType.TERMINAL &&
                        fl.getFuncType() != LayerFuncType.CHILD_TERMINAL) {
                    continue;
                }

                String flKey = CoordinateMapper.join(comp.getId(), "_", "f", "_", fl.getLayerIndex());
                // Layer rectangles come from SolverFunctions.layerRect; a layer for which it
                // returns null gets no rectangle and so is never merged by overlap, though its key
                // stays registered.
                Rect flRect = SolverFunctions.layerRect(comp, fl);
                if (flRect != null) {
                    terminalRects.put(flKey, flRect);
                }

            }
        }

        // 先收集所有基本电路元件ID（避免与其他元件连接）
        Set<Integer> basicSymbolIds = new LinkedHashSet<>();
        // Components whose top category equals the basic-circuit string are collected here; their
        // terminals are left out of the overlap merge below on both sides of each pair.
        for (ComponentModel comp : components) {
            if (Objects.equals(comp.getTopCategory(), "基本电路")) {
                basicSymbolIds.add(comp.getId());
            }
        }

        // 非基本电路元件终端之间的碰撞连接 - 直接合并
        List<String> terminalKeys = new ArrayList<>(terminalRects.keySet());
        int n = terminalKeys.size();
        // Tests every unordered pair of keys once, quadratic in the number of rectangles. Keys of
        // one component are never merged with each other here, only with keys of a different,
        // non-basic component.
        for (int i = 0; i < n; i++) {
            String keyA = terminalKeys.get(i);
            Rect rectA = terminalRects.get(keyA);
            if (rectA == null) continue;

            // 检查此终端所属元件是否为基本电路元件
            Integer compId = StringsKt.toIntOrNull((String) StringsKt.split(keyA, new String[]{"_"}, false, 0).get(0));

            // 如果是基本电路元件的终端，跳过碰撞连接
            if (compId == null || basicSymbolIds.contains(compId)) {
                // A key whose leading part doesn't parse as an integer gets a null id and is
                // skipped, like every key of a basic-circuit component.
                continue;
            }

            for (int j = i + 1; j < n; j++) {
                String keyB = terminalKeys.get(j);
                Rect rectB = terminalRects.get(keyB);
                if (rectB == null) continue;

                Integer compIdB = StringsKt.toIntOrNull((String) StringsKt.split(keyB, new String[]{"_"}, false, 0).get(0));

                // 不同元件且均非基本电路元件的矩形碰撞 - 直接合并
                if (compIdB != null && compId.intValue() != compIdB.intValue() && !basicSymbolIds.contains(compIdB)
                        && rectA.getLeft() <= rectB.getRight() && rectA.getRight() >= rectB.getLeft()
                        && rectA.getTop() <= rectB.getBottom() && rectA.getBottom() >= rectB.getTop()) {
                    // The overlap test is inclusive, so rectangles that only share an edge still
                    // merge. Example: pin squares spanning x 132 to 148 and 148 to 164 with
                    // overlapping y ranges touch at 148 and are joined.
                    unionFind.union(keyA, keyB);
                }
            }
        }

        // 负端子接地
        List<String> earthTerminals = new ArrayList<>();
        // Collects every EARTH layer of every component, whatever its function type, so the next
        // loop can tie all AC_NEG layers to them.
        for (ComponentModel comp : components) {
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.EARTH) {
                    earthTerminals.add(CoordinateMapper.join(comp.getId(), "_", "f", "_", fl.getLayerIndex()));
                }
            }
        }
        // Unions each AC_NEG layer with each earth key; since union is transitive, once any earth
        // layer exists every AC_NEG layer and every earth layer end up in one group.
        for (ComponentModel comp : components) {
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.AC_NEG) {
                    String key = CoordinateMapper.join(comp.getId(), "_", "f", "_", fl.getLayerIndex());
                    for (String earth : earthTerminals) {
                        unionFind.union(key, earth);
                    }
                }
            }
        }

        // 用户连线
        for (WireData wire : wires) {
            // A wire end with a functional-layer index of 0 or more is keyed by that layer;
            // otherwise its start or end layer value is used as a pin index. Example: component 7
            // with functional index -1 and layer 2 gives the key of pin 2 of component 7.
            String  s= (wire.getStartFunctionalLayer() >= 0)
                    ?
                    CoordinateMapper.join(wire.getStartCompId(), "_", "f", "_", wire.getStartFunctionalLayer()) :
                    CoordinateMapper.join(wire.getStartCompId(), "_", "p", "_", wire.getStartLayer());

            String  e= (wire.getEndFunctionalLayer() >= 0)
                    ? CoordinateMapper.join(wire.getEndCompId(), "_", "f", "_", wire.getEndFunctionalLayer())
                    : CoordinateMapper.join(wire.getEndCompId(), "_", "p", "_", wire.getEndLayer());
            unionFind.union(s,e);
        }

        // 根据并查集结果构建连接
        LinkedHashMap<String, List<String>> allGroups = unionFind.groups();
        LinkedHashMap<String, Integer> pinToGroupIdx = new LinkedHashMap<>();
        int gIdx = 0;
        for (Map.Entry<String, List<String>> entry : allGroups.entrySet()) {
            List<String> members = entry.getValue();
            for (String p : members) pinToGroupIdx.put(p, gIdx);
            gIdx++;
        }
        int groupCount = gIdx;

        // Adjacency between groups, one insertion-ordered set per group index so repeated edges
        // collapse; it feeds the reachability search used for AC sources.
        Set<Integer>[] groupNets = new Set[groupCount];
        for (int i = 0; i < groupCount; i++) groupNets[i] = new LinkedHashSet<>();

        for (ComponentModel comp : components) {
            // Internal connections the component reports for the current wires add an undirected
            // edge between the groups of their two layers; an end without a group, or both ends in
            // one group, adds nothing.
            List<ElectricalConnection> conns = comp.getElectricalConnections(wires);
            for (ElectricalConnection conn : conns) {
                String p1 = CoordinateMapper.join(comp.getId(), "_", "f", "_", conn.getFromLayerIndex());
                String p2 = CoordinateMapper.join(comp.getId(), "_", "f", "_", conn.getToLayerIndex());
                Integer idxA = pinToGroupIdx.get(p1);
                Integer idxB = pinToGroupIdx.get(p2);
                if (idxA != null && idxB != null && !idxA.equals(idxB)) {
                    groupNets[idxA].add(idxB);
                    groupNets[idxB].add(idxA);
                }
            }
        }

        // Wires are added as edges under the same rule; wire ends merged by the union step above
        // share a group and so add no edge.
        for (WireData wire : wires) {
            String wKey1 = (wire.getStartFunctionalLayer() >= 0)
                    ? (CoordinateMapper.join(wire.getStartCompId(), "_", "f", "_", wire.getStartFunctionalLayer()))
                    : (CoordinateMapper.join(wire.getStartCompId(), "_", "p", "_", wire.getStartLayer()));
            String wKey2 = (wire.getEndFunctionalLayer() >= 0)
                    ? (CoordinateMapper.join(wire.getEndCompId(), "_", "f", "_", wire.getEndFunctionalLayer()))
                    : (CoordinateMapper.join(wire.getEndCompId(), "_", "p", "_", wire.getEndLayer()));
            Integer wIdxA = pinToGroupIdx.get(wKey1);
            Integer wIdxB = pinToGroupIdx.get(wKey2);
            if (wIdxA != null && wIdxB != null && !wIdxA.equals(wIdxB)) {
                groupNets[wIdxA].add(wIdxB);
                groupNets[wIdxB].add(wIdxA);
            }
        }

        // Counts sources: a component counts once if its first DC_POS and first DC_NEG layers lie
        // in different groups, and once more if it has an AC_POS layer with a group and a negative
        // side can be found for it.
        int sourceCount = 0;
        for (ComponentModel comp : components) {
            FunctionalLayer dcPos = null, dcNeg = null;
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.DC_POS) {
                    dcPos = fl;
                    break;
                }
            }
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.DC_NEG) {
                    dcNeg = fl;
                    break;
                }
            }

            if (dcPos != null && dcNeg != null) {
                String k1 = CoordinateMapper.join(comp.getId(), "_", "f", "_", dcPos.getLayerIndex());
                String k2 = CoordinateMapper.join(comp.getId(), "_", "f", "_", dcNeg.getLayerIndex());
                Integer i1 = pinToGroupIdx.get(k1);
                Integer i2 = pinToGroupIdx.get(k2);
                // Both DC layers need a group and the two groups must differ.
                if (i1 != null && i2 != null && !i1.equals(i2)) sourceCount++;
            }

            FunctionalLayer acPos = null;
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.AC_POS) {
                    acPos = fl;
                    break;
                }
            }

            if (acPos != null) {
                String acPosKey = CoordinateMapper.join(comp.getId(), "_", "f", "_", acPos.getLayerIndex());
                Integer acPosGid = pinToGroupIdx.get(acPosKey);
                if (acPosGid != null) {
                    int acPosIdx = acPosGid;
                    FunctionalLayer acNeg = null;
                    for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                        if (fl.getTerminalType() == TerminalType.AC_NEG) {
                            acNeg = fl;
                            break;
                        }
                    }
                    Integer acNegGid = acNeg != null
                            ? pinToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "f", "_", acNeg.getLayerIndex())) : null;
                    // With no AC_NEG group, the negative side falls back to an earth group:
                    // components are scanned in list order, only the first EARTH layer of each is
                    // looked at, and the first whose group differs from the AC_POS group and is
                    // reachable from it is taken.
                    if (acNegGid == null) {
                        // SolverFunctions.reachableNodes is given the group adjacency and the
                        // AC_POS group index.
                        Set reachable = SolverFunctions.reachableNodes(groupNets, acPosIdx);
                        for (ComponentModel c2 : components) {
                            FunctionalLayer earth = null;
                            for (FunctionalLayer fl : c2.getFunctionalLayers()) {
                                if (fl.getTerminalType() == TerminalType.EARTH) { earth = fl; break; }
                            }
                            if (earth != null) {
                                Integer earthGid = pinToGroupIdx.get(CoordinateMapper.join(c2.getId(), "_", "f", "_", earth.getLayerIndex()));
                                if (earthGid != null && earthGid.intValue() != acPosIdx && reachable.contains(earthGid)) {
                                    acNegGid = earthGid;
                                    break;
                                }
                            }
                        }
                    }
                    // An AC_NEG layer with a group counts here whichever group it is in; only the
                    // earth fallback checks that the group differs from AC_POS.
                    if (acNegGid != null) sourceCount++;
                }
            }
        }

        // Counts how many terminal layers, over all components, fall in each group;
        // findMeterTerminal uses this to prefer the most connected node.
        LinkedHashMap<Integer, Integer> groupDegree = new LinkedHashMap<>();
        for (ComponentModel comp : components) {
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getFuncType() == LayerFuncType.TERMINAL || fl.getFuncType() == LayerFuncType.CHILD_TERMINAL) {
                    Integer flGid = pinToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "f", "_", fl.getLayerIndex()));
                    if (flGid != null) {
                        Integer cur = groupDegree.get(flGid);
                        groupDegree.put(flGid, (cur != null ? cur : 0) + 1);
                    }
                }
            }
        }

        List<TopoComp> elements = new ArrayList<>();
        for (ComponentModel comp : components) {
            final SymbolType symbolType;
            final String cat = comp.getSubCategory();
            final String subCat = comp.getThirdCategory();
            // The subcategory picks the symbol; meters and switches refine it by the third
            // category, and a subcategory matching none of the listed strings yields UNKNOWN.
            if (Objects.equals(cat, "电源")) {
                symbolType = SymbolType.BATTERY;
            } else if (Objects.equals(cat, "变阻器")) {
                symbolType = SymbolType.SLIDING_RHEOSTAT;
            } else if (Objects.equals(cat, "定值电阻")) {
                symbolType = SymbolType.RESISTOR;
            } else if (Objects.equals(cat, "灯泡")) {
                symbolType = SymbolType.LAMP;
            } else if (Objects.equals(cat, "电铃")) {
                symbolType = SymbolType.BELL;
            } else if (Objects.equals(cat, "继电器")) {
                symbolType = SymbolType.RELAY;
            } else if (Objects.equals(cat, "电表")) {
                // An unlisted meter third category falls back to AMMETER.
                if (Objects.equals(subCat, "电流表")) symbolType = SymbolType.AMMETER;
                else if (Objects.equals(subCat, "电压表")) symbolType = SymbolType.VOLTMETER;
                else if (Objects.equals(subCat, "灵敏电流计")) symbolType = SymbolType.GALVANOMETER;
                else if (Objects.equals(subCat, "万用表")) symbolType = SymbolType.MULTIMETER;
                else symbolType = SymbolType.AMMETER;
            } else if (Objects.equals(cat, "开关")) {
                // Both single-throw strings map to SINGLE_THROW_SWITCH; any other switch third
                // category becomes the generic SWITCH.
                if (Objects.equals(subCat, "单掷开关") || Objects.equals(subCat, "单掷开关2"))
                    symbolType = SymbolType.SINGLE_THROW_SWITCH;
                else if (Objects.equals(subCat, "双掷开关")) symbolType = SymbolType.DOUBLE_THROW_SWITCH;
                else symbolType = SymbolType.SWITCH;
            } else {
                symbolType = SymbolType.UNKNOWN;
            }

            // 镜像继电器检测
            SymbolType detectedType = symbolType;
            // The labelled block lets the first test end detection with break detect once it has a
            // verdict, skipping the second test; non-relay symbols pass through unchanged.
            detect:
            if (symbolType == SymbolType.RELAY) {
                double imgCx = comp.getCanvasWidth() / 2.0;

                // 方法1: 通过编号大于10的节点端子位置检测
                List<FunctionalLayer> numericNodes = new ArrayList<>();
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    // First test: TERMINAL layers of NODE type whose terminal id is all digits and
                    // above 10, excluding names containing 'bdh'. Because matches runs before
                    // parseInt, parseInt only sees digit strings.
                    if (fl.getFuncType() == LayerFuncType.TERMINAL
                            && fl.getTerminalType() == TerminalType.NODE
                            && fl.getTerminalId() != null
                            && fl.getTerminalId().matches("^\\d+$")
                            && Integer.parseInt(fl.getTerminalId()) > 10
                            && !fl.getOriginalName().contains("bdh")) {
                        numericNodes.add(fl);
                    }
                }
                if (numericNodes.size() >= 2) {
                    double totalRelX = 0;
                    int count = 0;
                    for (FunctionalLayer fl : numericNodes) {
                        // Layers with no offset or size entry at their layer index are skipped,
                        // since getOrNull returns null out of range.
                        double[] offset = (double[]) CollectionsKt.getOrNull(comp.getLayerOffsets(), fl.getLayerIndex());
                        if (offset == null) continue;
                        double[] size = (double[]) CollectionsKt.getOrNull(comp.getLayerImageSizes(), fl.getLayerIndex());
                        if (size == null) continue;
                        // Layer centre x is its offset plus half its scaled width, taken relative
                        // to the image centre. Example: offset 120, width 40, scale factors 1,
                        // image centre 100 give 120 + 20 - 100 = 40.
                        double imgCxLayer = offset[0] + size[0] * comp.getScaleFactorX() * comp.getDisplayScale() / 2.0;
                        totalRelX += imgCxLayer - imgCx;
                        count++;
                    }
                    // With at least two measurable layers this test decides: a positive mean x
                    // offset marks RELAY_MIRROR, zero or negative keeps RELAY, and either way the
                    // second test is skipped. Fewer than two measurable layers fall through.
                    if (count >= 2) {
                        if (totalRelX / count > 0) {
                            detectedType = SymbolType.RELAY_MIRROR;
                        }
                        break detect;
                    }
                }
                // 方法2: 通过终端位置检测 (镜像继电器端子在右侧)
                List<TermPos> avgPositions = new ArrayList<>();
                // Second test: centre offsets of all terminal and child-terminal layers that have
                // offset and size entries, relative to the image centre.
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    if (fl.getFuncType() != LayerFuncType.TERMINAL
                            && fl.getFuncType() != LayerFuncType.CHILD_TERMINAL) continue;
                    double[] offset = (double[]) CollectionsKt.getOrNull(comp.getLayerOffsets(), fl.getLayerIndex());
                    if (offset == null) continue;
                    double[] size = (double[]) CollectionsKt.getOrNull(comp.getLayerImageSizes(), fl.getLayerIndex());
                    if (size == null) continue;
                    double cx = offset[0] + size[0] * comp.getScaleFactorX() * comp.getDisplayScale() / 2.0;
                    double cy = offset[1] + size[1] * comp.getScaleFactorY() * comp.getDisplayScale() / 2.0;
                    double imgCy = comp.getCanvasHeight() / 2.0;
                    avgPositions.add(new TermPos(cx - imgCx, cy - imgCy));
                }
                // Needs at least five positions. They are split at the mean y into a top group
                // (strictly above) and a bottom group; the top group is used if it has exactly two
                // members, else the bottom group if it has exactly two, and a positive mean x of
                // that pair marks RELAY_MIRROR. Example: y offsets -30, -30, 10, 10, 40 have mean
                // 0, giving a top group of two.
                if (avgPositions.size() >= 5) {
                    double avgY = 0;
                    for (TermPos p : avgPositions) avgY += p.relY;
                    avgY /= avgPositions.size();
                    List<TermPos> topGroup = new ArrayList<>();
                    for (TermPos p : avgPositions) if (p.relY < avgY) topGroup.add(p);
                    List<TermPos> bottomGroup = new ArrayList<>();
                    for (TermPos p : avgPositions) if (p.relY >= avgY) bottomGroup.add(p);
                    List<TermPos> group = topGroup.size() == 2 ? topGroup : (bottomGroup.size() == 2 ? bottomGroup : null);
                    if (group != null && !group.isEmpty()) {
                        double totalRelX = 0;
                        for (TermPos p : group) totalRelX += p.relX;
                        if (totalRelX / group.size() > 0) {
                            detectedType = SymbolType.RELAY_MIRROR;
                        }
                    }
                }
            }

            // The role array holds group indices in A, B, C, D, E order with -1 for unassigned;
            // its length depends on the symbol type.
            int[] roles = mapTerminalsByType(comp, detectedType, pinToGroupIdx, groupDegree);
            boolean isSwitch = (detectedType == SymbolType.SINGLE_THROW_SWITCH || detectedType == SymbolType.DOUBLE_THROW_SWITCH
                    || detectedType == SymbolType.SWITCH);
            boolean isRelay = (detectedType == SymbolType.RELAY || detectedType == SymbolType.RELAY_MIRROR);
            boolean hasSliderPositioning = (detectedType == SymbolType.SLIDING_RHEOSTAT);
            int xnCount = 0;
            for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                if (fl.getOriginalName().contains("xn(")) xnCount++;
            }
            // B falls back to A only when the array has a single entry; a longer array keeps its
            // own B even if that is -1. C, D and E stay null only when the array is too short, so
            // they can still be -1.
            int nodeA = roles.length > 0 ? roles[0] : -1;
            int nodeB = roles.length >= 2 ? roles[1] : roles.length > 0 ? roles[0] : -1;
            Integer nodeC = roles.length >= 3 ? roles[2] : null;
            Integer nodeD = roles.length >= 4 ? roles[3] : null;
            Integer nodeE = roles.length >= 5 ? roles[4] : null;

            // Display type: meters and switches use their non-empty third category, the rheostat
            // subcategory is replaced by a fixed name, and an empty subcategory falls back to the
            // PSD file name.
            String type = comp.getSubCategory();
            String subtype = comp.getThirdCategory();
            if ((Objects.equals(type, "电表") && !subtype.isEmpty())
                    || (Objects.equals(type, "开关") && !subtype.isEmpty())) {
                type = subtype;
            } else if (Objects.equals(type, "变阻器")) {
                type = "滑动变阻器";
            } else if (type.isEmpty()) type = comp.getPsdFileName();

            String psdFileName = comp.getPsdFileName();
            double posX = comp.getPosX(), posY = comp.getPosY();

            Integer initToggleGroup = null;
            // The initial toggle state of a switch is read from which toggle groups are visible,
            // depending on how many node terminals it has.
            if (isSwitch) {
                // Node terminals here accept ids 'left', 'right' or any digits, unlike the
                // above-10 relay test, and still exclude 'bdh' names.
                List<FunctionalLayer> nodeTerms = new ArrayList<>();
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    if (fl.getFuncType() == LayerFuncType.TERMINAL
                            && fl.getTerminalType() == TerminalType.NODE
                            && fl.getTerminalId() != null
                            && fl.getTerminalId().matches("^(left|right|\\d+)$")
                            && !fl.getOriginalName().contains("bdh")) {
                        nodeTerms.add(fl);
                    }
                }
                List<FunctionalLayer> toggles = new ArrayList<>();
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    if (fl.getFuncType() == LayerFuncType.TOGGLE_DISPLAY) toggles.add(fl);
                }
                // Two node terminals: state 1 if any toggle-display layer with a non-zero group is
                // visible, else 0.
                if (nodeTerms.size() == 2) {
                    FunctionalLayer on = null;
                    for (FunctionalLayer tl : toggles) {
                        if (tl.getToggleGroup() != null && tl.getToggleGroup().intValue() != 0
                                && comp.isToggleGroupVisible(tl.getToggleGroup())) { on = tl; break; }
                    }
                    initToggleGroup = (on != null) ? 1 : 0;
                } else if (nodeTerms.size() == 3) {
                    if (toggles.size() == 2) initToggleGroup = comp.isToggleGroupVisible(0) ? 2 : 1;
                    else if (toggles.size() >= 3) initToggleGroup = comp.isToggleGroupVisible(1) ? 1 : comp.isToggleGroupVisible(2) ? 2 : 0;
                    else initToggleGroup = 0;
                } else initToggleGroup = 0;
            } else if (isRelay) {
                // Relays get state 1 when the visible toggle group is 2, else 0; other symbols
                // keep null.
                initToggleGroup = comp.getVisibleToggleGroup() == 2 ? 1 : 0;
            }

            // 提取滑动变阻器滑尺百分比
            Double sliderPct = null;
            // Only the rheostat gets a slider fraction: the stored percent of the first horizontal
            // drag layer with drag type 'dh-td', or 0.5 when there is no such layer or its percent
            // is null.
            if (hasSliderPositioning) {
                List<FunctionalLayer> horDrags = new ArrayList<>();
                for (FunctionalLayer fl : comp.getFunctionalLayers()) {
                    if (fl.getFuncType() == LayerFuncType.DRAG_HORIZONTAL && Objects.equals(fl.getDragType(), "dh-td"))
                        horDrags.add(fl);
                }
                // 用第一个 dh-td 图层的原始百分比
                sliderPct = horDrags.isEmpty() ? 0.5 : (horDrags.get(0).getPercent() != null ? horDrags.get(0).getPercent() : 0.5);
            }

            TopoComp elem = new TopoComp(comp.getId(), nodeA, nodeB, nodeC, nodeD, nodeE,
                    detectedType, type, psdFileName, posX, posY, initToggleGroup, sliderPct, xnCount);
            // Components whose A role stayed unresolved are left out of the elements and so out of
            // every net.
            if (elem.nodeA >= 0) elements.add(elem);
        }

        // 构建网络（只包含端子引脚）
        LinkedHashMap<Integer, List<Pin>> netMap = new LinkedHashMap<>();
        // Each role is passed to AddPinCallback with its letter; A and B are passed even when -1,
        // while C, D and E are skipped only when null. The map is then read as node index to pin
        // list, one Net per entry in insertion order.
        for (TopoComp el : elements) {
            AddPinCallback addPin = new AddPinCallback(netMap, el);
            addPin.invoke(el.nodeA, "A");
            addPin.invoke(el.nodeB, "B");
            Integer c = el.nodeC;
            if (c != null) addPin.invoke(c, "C");
            Integer d = el.nodeD;
            if (d != null) addPin.invoke(d, "D");
            Integer e = el.nodeE;
            if (e != null) addPin.invoke(e, "E");
        }
        List<Net> nets = new ArrayList<>();
        for (Map.Entry<Integer, List<Pin>> e : netMap.entrySet()) {
            int netId = e.getKey();
            List<Pin> pins = e.getValue();
            nets.add(new Net(netId, pins));
        }

        // The message warns when no source was counted and otherwise reports the source count and
        // the number of kept elements.
        String msg = sourceCount == 0 ? "未检测到电源" : "检测到" + sourceCount + "个电源，" + elements.size() + "个元件";
        AnalysisMessage outputMsg = new AnalysisMessage(msg, sourceCount == 0 ? MessageLevel.WARN : MessageLevel.INFO);
        return new AnalysisResult(elements, nets, outputMsg);
    }

    // 将元件端子按类型映射到A/B/C/D（索引对齐：A,B,C,D）
    public static int[] mapTerminalsByType(ComponentModel comp, SymbolType type, LinkedHashMap<String, Integer> keyToGroupIdx, LinkedHashMap<Integer, Integer> groupDegree) {
        // Returns group indices per role for the symbol type, -1 where a role stays unassigned.
        // Branches try the most specific evidence first (terminal types or ids), then box
        // positions, then the order of the component's pins.
        switch (type) {
            case BATTERY: {
                // 优先DC_POS→B, DC_NEG→A; 其次AC_POS→B, AC_NEG→A; 最后位置
                Integer dcPos = findFirstTerminal(comp, TerminalType.DC_POS, keyToGroupIdx);
                if (dcPos == null) dcPos = findFirstTerminal(comp, TerminalType.AC_POS, keyToGroupIdx);
                Integer dcNeg = findFirstTerminal(comp, TerminalType.DC_NEG, keyToGroupIdx);
                if (dcNeg == null) dcNeg = findFirstTerminal(comp, TerminalType.AC_NEG, keyToGroupIdx);
                if (dcPos != null && dcNeg != null) return new int[]{dcNeg, dcPos};
                return resolveTerminals(comp, keyToGroupIdx, 2);
            }
            case SLIDING_RHEOSTAT: {
                // Rheostat: needs four terminal boxes with a group, else the pin-order fallback
                // for four roles. Boxes are split at their mean y; the lower row feeds A and B and
                // the upper row C and D, each taken from PickLeftRight's first and second result.
                ArrayList<LayerPos> withNode = new ArrayList<>();
                for (LayerPos box : collectTerminalBoxes(comp, keyToGroupIdx)) {
                    if (box.node != null) withNode.add(box);
                }
                if (withNode.size() < 4) return mapByPinOrder(comp, keyToGroupIdx, 4);
                double sumY = 0.0;
                for (LayerPos box : withNode) sumY += box.relY;
                double avgY = sumY / withNode.size();
                ArrayList<LayerPos> upper = new ArrayList<>();
                for (LayerPos box : withNode) if (box.relY < avgY) upper.add(box);
                ArrayList<LayerPos> lower = new ArrayList<>();
                for (LayerPos box : withNode) if (box.relY >= avgY) lower.add(box);
                PickLeftRight pickLeftRight = PickLeftRight.INSTANCE;
                int[] roles = {-1, -1, -1, -1};
                // 下排两端 → A/B，上排两端 → C/D
                if (lower.size() >= 2) {
                    Pair pair = (Pair) pickLeftRight.invoke(lower);
                    if (pair != null) {
                        LayerPos left = (LayerPos) pair.getFirst();
                        if (left.node != null) roles[0] = left.node;
                        LayerPos right = (LayerPos) pair.getSecond();
                        if (right.node != null) roles[1] = right.node;
                    }
                }
                if (upper.size() >= 2) {
                    Pair pair = (Pair) pickLeftRight.invoke(upper);
                    if (pair != null) {
                        LayerPos left = (LayerPos) pair.getFirst();
                        if (left.node != null) roles[2] = left.node;
                        LayerPos right = (LayerPos) pair.getSecond();
                        if (right.node != null) roles[3] = right.node;
                    }
                }
                // If a lower-row role stayed empty, the matching upper-row node moves into it so A
                // and B are filled before C and D. Example: roles [-1, 5, 8, 9] become [8, 5, -1,
                // 9].
                if (roles[0] < 0 && roles[2] >= 0) {
                    roles[0] = roles[2];
                    roles[2] = -1;
                }
                if (roles[1] < 0 && roles[3] >= 0) {
                    roles[1] = roles[3];
                    roles[3] = -1;
                }
                return roles;
            }
            case DOUBLE_THROW_SWITCH: {
                // Double-throw switch: needs three boxes with a group. Terminal ids '0', '1' and
                // '2' give a direct mapping when all three resolve: A from '2', B from '0', C from
                // '1'.
                ArrayList<LayerPos> withNode = new ArrayList<>();
                for (LayerPos box : collectTerminalBoxes(comp, keyToGroupIdx)) {
                    if (box.node != null) withNode.add(box);
                }
                if (withNode.size() < 3) return mapByPinOrder(comp, keyToGroupIdx, 3);
                FindNodeByTerminalId findNodeByTerminalId =
                        new FindNodeByTerminalId(comp, keyToGroupIdx);
                Integer node0 = (Integer) findNodeByTerminalId.invoke("0");
                Integer node1 = (Integer) findNodeByTerminalId.invoke("1");
                Integer node2 = (Integer) findNodeByTerminalId.invoke("2");
                if (node0 != null && node1 != null && node2 != null) {
                    return new int[]{node2, node0, node1};
                }
                // Otherwise boxes are split at the mean x. A side holding a single box supplies B,
                // and the opposite pair, ordered by MapDoubleThrowSortByY, supplies A from its
                // first and C from its second entry; any other split takes the first three boxes
                // of the whole list in that order.
                double sumX = 0.0;
                for (LayerPos box : withNode) sumX += box.relX;
                double avgX = sumX / withNode.size();
                ArrayList<LayerPos> left = new ArrayList<>();
                for (LayerPos box : withNode) if (box.relX < avgX) left.add(box);
                ArrayList<LayerPos> right = new ArrayList<>();
                for (LayerPos box : withNode) if (box.relX >= avgX) right.add(box);
                MapDoubleThrowSortByY sortByY = MapDoubleThrowSortByY.INSTANCE;
                int[] roles = {-1, -1, -1};
                if (left.size() == 1 && right.size() == 2) {
                    if (left.get(0).node != null) roles[1] = left.get(0).node;
                    List sorted = (List) sortByY.invoke(right);
                    LayerPos first = (LayerPos) sorted.get(0);
                    if (first.node != null) roles[0] = first.node;
                    if (sorted.size() > 1 && ((LayerPos) sorted.get(1)).node != null) {
                        roles[2] = ((LayerPos) sorted.get(1)).node;
                    }
                } else if (right.size() == 1 && left.size() == 2) {
                    if (right.get(0).node != null) roles[1] = right.get(0).node;
                    List sorted = (List) sortByY.invoke(left);
                    LayerPos first = (LayerPos) sorted.get(0);
                    if (first.node != null) roles[0] = first.node;
                    if (sorted.size() > 1 && ((LayerPos) sorted.get(1)).node != null) {
                        roles[2] = ((LayerPos) sorted.get(1)).node;
                    }
                } else {
                    List sorted = (List) sortByY.invoke(withNode);
                    int limit = Math.min(sorted.size(), 3);
                    for (int i = 0; i < limit; i++) {
                        Integer node = ((LayerPos) sorted.get(i)).node;
                        if (node != null) roles[i] = node;
                    }
                }
                return roles;
            }
            case RELAY:
            case RELAY_MIRROR: {
                // Relay: candidates are terminal boxes with a group that aren't CHILD_TERMINAL
                // layers; fewer than five fall back to pin order for five roles.
                ArrayList<LayerPos> candidates = new ArrayList<>();
                for (LayerPos box : collectTerminalBoxes(comp, keyToGroupIdx)) {
                    if (box.node != null && box.fl.getFuncType() != LayerFuncType.CHILD_TERMINAL) {
                        candidates.add(box);
                    }
                }
                if (candidates.size() < 5) return mapByPinOrder(comp, keyToGroupIdx, 5);
                int[] roles = {-1, -1, -1, -1, -1};
                // 编号大于10的为线圈端子，其余数字编号为触点端子
                ArrayList<LayerPos> coilTerminals = new ArrayList<>();
                ArrayList<LayerPos> contactTerminals = new ArrayList<>();
                for (LayerPos box : candidates) {
                    String terminalId = box.fl.getTerminalId();
                    if (terminalId != null && terminalId.matches("^\\d+$")
                            && Integer.parseInt(terminalId) > 10) {
                        coilTerminals.add(box);
                        continue;
                    }
                    if (box.fl.getFuncType() == LayerFuncType.TERMINAL && terminalId != null
                            && terminalId.matches("^\\d+$")) {
                        contactTerminals.add(box);
                    }
                }
                // With two coil and three contact terminals, the two coil terminals with the
                // smallest y take A and B in ascending y, and contact ids '1', '0' and '2' fill C,
                // D and E. The result is kept when at least three roles are filled.
                if (coilTerminals.size() >= 2 && contactTerminals.size() >= 3) {
                    List sortedCoil = CollectionsKt.sortedWith(coilTerminals, Comparator.comparingDouble((LayerPos p) -> p.relY));
                    LayerPos coil0 = (LayerPos) sortedCoil.get(0);
                    if (coil0.node != null) roles[0] = coil0.node;
                    LayerPos coil1 = (LayerPos) sortedCoil.get(1);
                    if (coil1.node != null) roles[1] = coil1.node;
                    LayerPos contact0 = null;
                    for (LayerPos box : contactTerminals) {
                        if ("0".equals(box.fl.getTerminalId())) { contact0 = box; break; }
                    }
                    LayerPos contact1 = null;
                    for (LayerPos box : contactTerminals) {
                        if ("1".equals(box.fl.getTerminalId())) { contact1 = box; break; }
                    }
                    LayerPos contact2 = null;
                    for (LayerPos box : contactTerminals) {
                        if ("2".equals(box.fl.getTerminalId())) { contact2 = box; break; }
                    }
                    if (contact1 != null && contact1.node != null) roles[2] = contact1.node;
                    if (contact0 != null && contact0.node != null) roles[3] = contact0.node;
                    if (contact2 != null && contact2.node != null) roles[4] = contact2.node;
                    int mapped = 0;
                    for (int k = 0; k < 5; k++) {
                        if (roles[k] >= 0) mapped++;
                    }
                    if (mapped >= 3) return roles;
                }
                // 按位置映射
                double sumX = 0.0;
                // Position mapping: split at mean x and order each side with MapRelaySortByY. A
                // plain relay takes A and B from the first two on the left and C to E from the
                // first three on the right; the mirrored relay swaps sides. Roles may still hold
                // values from the id attempt, which these writes overwrite only where a node
                // exists.
                for (LayerPos box : candidates) sumX += box.relX;
                double avgX = sumX / candidates.size();
                ArrayList<LayerPos> left = new ArrayList<>();
                for (LayerPos box : candidates) if (box.relX < avgX) left.add(box);
                ArrayList<LayerPos> right = new ArrayList<>();
                for (LayerPos box : candidates) if (box.relX >= avgX) right.add(box);
                MapRelaySortByY sortByY = MapRelaySortByY.INSTANCE;
                List leftSorted = (List) sortByY.invoke(left);
                List rightSorted = (List) sortByY.invoke(right);
                if (type == SymbolType.RELAY) {
                    int limit = Math.min(leftSorted.size(), 2);
                    for (int i = 0; i < limit; i++) {
                        Integer node = ((LayerPos) leftSorted.get(i)).node;
                        if (node != null) roles[i] = node;
                    }
                    int limit1 = Math.min(rightSorted.size(), 3);
                    for (int i = 0; i < limit1; i++) {
                        Integer node = ((LayerPos) rightSorted.get(i)).node;
                        if (node != null) roles[i + 2] = node;
                    }
                } else {
                    int limit = Math.min(rightSorted.size(), 2);
                    for (int i = 0; i < limit; i++) {
                        Integer node = ((LayerPos) rightSorted.get(i)).node;
                        if (node != null) roles[i] = node;
                    }
                    int limit1 = Math.min(leftSorted.size(), 3);
                    for (int i = 0; i < limit1; i++) {
                        Integer node = ((LayerPos) leftSorted.get(i)).node;
                        if (node != null) roles[i + 2] = node;
                    }
                }
                int mapped = 0;
                for (int k = 0; k < 5; k++) {
                    if (roles[k] >= 0) mapped++;
                }
                // Fewer than three filled roles after both attempts replace the array with
                // resolveTerminals for five roles.
                if (mapped < 3) {
                    roles = resolveTerminals(comp, keyToGroupIdx, 5);
                }
                return roles;
            }
            case BELL: {
                // Bell: only TERMINAL layers count. Two or more with a group are mapped by x
                // position; a single one fills A only; none falls back to pin order.
                ArrayList<LayerPos> terminals = new ArrayList<>();
                for (LayerPos box : collectTerminalBoxes(comp, keyToGroupIdx)) {
                    if (box.fl.getFuncType() == LayerFuncType.TERMINAL) terminals.add(box);
                }
                ArrayList<LayerPos> withNode = new ArrayList<>();
                for (LayerPos box : terminals) {
                    if (box.node != null) withNode.add(box);
                }
                if (withNode.size() >= 2) return mapByPosition(2, withNode);
                if (withNode.size() == 1 && withNode.get(0).node != null) {
                    int[] roles = {-1, -1};
                    roles[0] = withNode.get(0).node;
                    return roles;
                }
                return mapByPinOrder(comp, keyToGroupIdx, 2);
            }
            default:
                // Meters: a METER_POS and a METER_NEG terminal, each chosen by highest group
                // degree, give [negative, positive]; otherwise, and for every other type,
                // positions or pin order decide two roles.
                if (type == SymbolType.AMMETER || type == SymbolType.VOLTMETER || type == SymbolType.GALVANOMETER || type == SymbolType.MULTIMETER) {
                    // 电表优先按正负极端子映射
                    Integer posGid = findMeterTerminal(comp, TerminalType.METER_POS, keyToGroupIdx, groupDegree);
                    Integer negGid = findMeterTerminal(comp, TerminalType.METER_NEG, keyToGroupIdx, groupDegree);
                    if (posGid != null && negGid != null) return new int[]{negGid, posGid};
                }
                return resolveTerminals(comp, keyToGroupIdx, 2);
        }
    }

    public static int[] resolveTerminals(ComponentModel comp, LinkedHashMap<String, Integer> keyToGroupIdx, int count) {
        // Uses position mapping when at least count terminal boxes have a group, else pin order.
        // Example: count 5 with four grouped boxes goes to mapByPinOrder, which fills at most A
        // and B.
        ArrayList<LayerPos> withNode = new ArrayList<>();
        for (LayerPos box : collectTerminalBoxes(comp, keyToGroupIdx)) {
            if (box.node != null) withNode.add(box);
        }
        if (withNode.size() >= count) {
            return mapByPosition(count, withNode);
        }
        return mapByPinOrder(comp, keyToGroupIdx, count);
    }

    public static final ArrayList<LayerPos> collectTerminalBoxes(ComponentModel comp, LinkedHashMap<String, Integer> keyToGroupIdx) {
        // Returns one LayerPos per terminal or child-terminal layer that has both an offset and a
        // size entry, holding the layer, its group (null when its key has none) and its centre
        // relative to the image centre. Layers missing either entry are dropped.
        double centerX = comp.getCanvasWidth() / 2.0;
        double centerY = comp.getCanvasHeight() / 2.0;
        ArrayList<LayerPos> boxes = new ArrayList<>();
        for (FunctionalLayer layer : comp.getFunctionalLayers()) {
            if (layer.getFuncType() != LayerFuncType.TERMINAL && layer.getFuncType() != LayerFuncType.CHILD_TERMINAL) {
                continue;
            }
            double[] offset = (double[]) CollectionsKt.getOrNull(comp.getLayerOffsets(), layer.getLayerIndex());
            if (offset == null) {
                continue;
            }
            double[] size = (double[]) CollectionsKt.getOrNull(comp.getLayerImageSizes(), layer.getLayerIndex());
            if (size == null) {
                continue;
            }
            double width = size[0] * comp.getScaleFactorX() * comp.getDisplayScale();
            double height = size[1] * comp.getScaleFactorY() * comp.getDisplayScale();
            double cx = width / 2 + offset[0];
            double cy = height / 2 + offset[1];
            Integer node = keyToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "f", "_", layer.getLayerIndex()));
            boxes.add(new LayerPos(layer, node, cx - centerX, cy - centerY));
        }
        return boxes;
    }

    // 按引脚顺序映射：首个引脚 → A，末个引脚 → B
    public static final int[] mapByPinOrder(ComponentModel comp, LinkedHashMap<String, Integer> keyToGroupIdx, int count) {
        // Collects the groups of the component's pins in pin-index order, skipping pins without a
        // group.
        ArrayList<Integer> pinNodes = new ArrayList<>();
        int size = comp.getTerminals().size();
        for (int i = 0; i < size; i++) {
            Integer node = keyToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "p", "_", i));
            if (node != null) {
                pinNodes.add(node);
            }
        }
        int[] roles = new int[count];
        for (int i = 0; i < count; i++) {
            roles[i] = -1;
        }
        // Needs at least two grouped pins; then A is the first and B the last, and every other
        // role stays -1. Example: pins in groups 4, 7 and 9 with count 4 give [4, 9, -1, -1]; a
        // single grouped pin leaves all -1.
        if (pinNodes.size() >= 2) {
            roles[0] = pinNodes.get(0);
            if (count > 1) {
                roles[1] = pinNodes.get(pinNodes.size() - 1);
            }
        }
        return roles;
    }

    public static final int[] mapByPosition(int count, ArrayList<LayerPos> boxes) {
        // All roles start at -1, and an empty box list returns them unchanged.
        int[] roles = new int[count];
        for (int i = 0; i < count; i++) {
            roles[i] = -1;
        }
        if (!boxes.isEmpty()) {
            // The left/right split at mean x is computed for every count but read only by the
            // three- and five-role branches.
            double sumX = 0.0;
            for (LayerPos box : boxes) sumX += box.relX;
            double avgX = sumX / boxes.size();
            ArrayList<LayerPos> left = new ArrayList<>();
            for (LayerPos box : boxes) if (box.relX < avgX) left.add(box);
            ArrayList<LayerPos> right = new ArrayList<>();
            for (LayerPos box : boxes) if (box.relX >= avgX) right.add(box);
            MapByPositionSortByY sortByY = MapByPositionSortByY.INSTANCE;
            if (count == 2) {
                // Two roles: boxes sorted by x, leftmost to A and rightmost to B; with one box
                // only A is set.
                List sorted = CollectionsKt.sortedWith(boxes, Comparator.comparingDouble((LayerPos p) -> p.relX));
                LayerPos first = (LayerPos) sorted.get(0);
                if (first.node != null) roles[0] = first.node;
                if (sorted.size() > 1) {
                    Integer node = ((LayerPos) sorted.get(sorted.size() - 1)).node;
                    if (node != null) roles[1] = node;
                }
            } else if (count == 3) {
                // Three roles: when the left side is non-empty and the right has at least two, A
                // is the first left box in list order, and B and C are the first and last right
                // boxes after MapByPositionSortByY. Otherwise the leftmost box by x takes A, and
                // the first and last of the rest, reordered by the same sorter, take B and C.
                if (!left.isEmpty() && right.size() >= 2) {
                    if (left.get(0).node != null) roles[0] = left.get(0).node;
                    List sortedRight = (List) sortByY.invoke(right);
                    LayerPos first = (LayerPos) sortedRight.get(0);
                    if (first.node != null) roles[1] = first.node;
                    if (sortedRight.size() > 1) {
                        Integer node = ((LayerPos) sortedRight.get(sortedRight.size() - 1)).node;
                        if (node != null) roles[2] = node;
                    }
                } else {
                    List sorted = CollectionsKt.sortedWith(boxes, Comparator.comparingDouble((LayerPos p) -> p.relX));
                    LayerPos first = (LayerPos) sorted.get(0);
                    if (first.node != null) roles[0] = first.node;
                    List rest = (List) sortByY.invoke(sorted.subList(1, sorted.size()));
                    if (!rest.isEmpty() && ((LayerPos) rest.get(0)).node != null) {
                        roles[1] = ((LayerPos) rest.get(0)).node;
                    }
                    if (rest.size() > 1) {
                        Integer node = ((LayerPos) rest.get(rest.size() - 1)).node;
                        if (node != null) roles[2] = node;
                    }
                }
            } else if (count == 5) {
                // Five roles: the first two left boxes after sorting take A and B, and up to three
                // right boxes take C, D and E.
                List leftSorted = (List) sortByY.invoke(left);
                List rightSorted = (List) sortByY.invoke(right);
                if (!leftSorted.isEmpty()) {
                    Integer node = ((LayerPos) leftSorted.get(0)).node;
                    if (node != null) roles[0] = node;
                }
                if (leftSorted.size() >= 2) {
                    Integer node = ((LayerPos) leftSorted.get(1)).node;
                    if (node != null) roles[1] = node;
                }
                int limit = Math.min(rightSorted.size(), 3);
                for (int i = 0; i < limit; i++) {
                    Integer node = ((LayerPos) rightSorted.get(i)).node;
                    if (node != null) roles[i + 2] = node;
                }
            } else {
                // Any other count orders all boxes with AllSortedComparator and fills roles from
                // the front.
                AllSortedComparator allSorted = AllSortedComparator.INSTANCE;
                List sorted = CollectionsKt.sortedWith(boxes, new FunctionComparator(allSorted));
                int limit = Math.min(sorted.size(), count);
                for (int i = 0; i < limit; i++) {
                    Integer node = ((LayerPos) sorted.get(i)).node;
                    if (node != null) roles[i] = node;
                }
            }
        }
        return roles;
    }

    public static Integer findMeterTerminal(ComponentModel comp, TerminalType terminalType,
                                            LinkedHashMap<String, Integer> keyToGroupIdx, LinkedHashMap<Integer, Integer> groupDegree) {
        // 取连接度最高的网络
        Integer best = null;
        // Among terminal layers of the requested type with a group, keeps the group with the
        // highest degree; a group missing from groupDegree counts as 1, and ties keep the earlier
        // layer because the comparison is strict. Example: degrees 2 then 3 pick the second
        // layer's group.
        int bestDegree = -1;
        for (FunctionalLayer layer : comp.getFunctionalLayers()) {
            if (layer.getFuncType() != LayerFuncType.TERMINAL && layer.getFuncType() != LayerFuncType.CHILD_TERMINAL
                    || layer.getTerminalType() != terminalType) {
                continue;
            }
            Integer node = keyToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "f", "_", layer.getLayerIndex()));
            if (node != null) {
                Integer degree = groupDegree.get(node);
                int value = degree != null ? degree : 1;
                if (value > bestDegree) {
                    best = node;
                    bestDegree = value;
                }
            }
        }
        return best;
    }

    public static Integer findFirstTerminal(ComponentModel comp, TerminalType terminalType, LinkedHashMap<String, Integer> keyToGroupIdx) {
        // Returns the group of the first terminal or child-terminal layer of the given type that
        // has one, or null; layers of that type without a group are passed over.
        for (FunctionalLayer layer : comp.getFunctionalLayers()) {
            if (layer.getFuncType() != LayerFuncType.TERMINAL && layer.getFuncType() != LayerFuncType.CHILD_TERMINAL
                    || layer.getTerminalType() != terminalType) {
                continue;
            }
            Integer node = keyToGroupIdx.get(CoordinateMapper.join(comp.getId(), "_", "f", "_", layer.getLayerIndex()));
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    public static void snapComponents(List<TopoComp> comps, List<Net> nets,
                                      Map<Integer, CompBox> compBoxes, Map<Integer, NodePoint> nodePoints,
                                      Map<String, TerminalAnchor> terminalAnchors) {
        // 按netId建立 compId集合
        LinkedHashMap<Integer, Set<Integer>> netComps = new LinkedHashMap<>();
        // Maps each net id to the ids of components with a pin in it, so a wire crossing a
        // component on its own net isn't counted.
        for (Net net : nets) {
            Set<Integer> cs = new LinkedHashSet<>();
            for (Pin p : net.pins) cs.add(p.compId);
            netComps.put(net.netId, cs);
        }

        for (TopoComp comp : comps) {
            // 跳过滑动变阻器、电铃和未知元件
            if (comp.symbolType == SymbolType.SLIDING_RHEOSTAT || comp.symbolType == SymbolType.BELL || comp.symbolType == SymbolType.UNKNOWN) continue;

            // xn 端子数超过 4 时跳过
            if( comp.xnTerminalCount > 4) continue;

            // Components without a box are left as they are.
            CompBox compSize = compBoxes.get(comp.id);
            if (compSize == null) continue;
            // Collect AB terminal node IDs (only 2-pin components with both A and B get aligned)
            ArrayList<Pair<Integer, String>> abNodes = TerminalLayouts.labelledNodes(comp);
            // A and B count as an aligned pair only when both are resolved and differ; such a
            // component is skipped entirely if either node point or either anchor is missing.
            boolean hasAB = abNodes.size() == 2 && comp.nodeA >= 0 && comp.nodeB >= 0 && comp.nodeA != comp.nodeB;
            NodePoint nodeAPt = null, nodeBPt = null;
            TerminalAnchor anchorA = null, anchorB = null;
            if (hasAB) {
                nodeAPt = nodePoints.get(comp.nodeA);
                nodeBPt = nodePoints.get(comp.nodeB);
                anchorA = terminalAnchors.get(comp.id + ":A");
                anchorB = terminalAnchors.get(comp.id + ":B");
                if (nodeAPt == null || nodeBPt == null || anchorA == null || anchorB == null) continue;
            }

            // Collect obstacles: other components' boxes and their pin segments
            ArrayList<CompBox> obsBoxes = new ArrayList<>();
            // Obstacles are every other component's box and the segments from its anchors to its
            // node points, taken from the current boxes and nodePoints.
            ArrayList<WireSeg> obsSegs = new ArrayList<>();
            for (TopoComp other : comps) {
                if (other.id == comp.id) continue;
                CompBox otherBox = compBoxes.get(other.id);
                if (otherBox == null) continue;
                obsBoxes.add(otherBox);
                for (WireSeg seg : pinSegments(other, otherBox, nodePoints, terminalAnchors)) obsSegs.add(seg);
            }

            // Check current position
            if (isPlacementValid(comp, compSize, nodePoints, terminalAnchors, obsSegs, obsBoxes, netComps, hasAB, nodeAPt, nodeBPt, anchorA, anchorB))
                continue;

            // Try rotated and mirrored candidates
            int coarse = compSize.rotation == 90 ? 0 : 90;
            // A valid current placement is kept. Otherwise five candidates are tried in order: the
            // other coarse rotation, a horizontal flip, a vertical flip, and the other rotation
            // with each flip; coarse is 0 when the box is at 90 and 90 otherwise. Each candidate
            // keeps the box centre and is snapped by rotatedBox.
            for (CompBox candidate : CollectionsKt.listOf(new CompBox[]{
                    rotatedBox(compSize, coarse, compSize.flipped, compSize.vflipped),
                    rotatedBox(compSize, compSize.rotation, !compSize.flipped, compSize.vflipped),
                    rotatedBox(compSize, compSize.rotation, compSize.flipped, !compSize.vflipped),
                    rotatedBox(compSize, coarse, !compSize.flipped, compSize.vflipped),
                    rotatedBox(compSize, coarse, compSize.flipped, !compSize.vflipped)})) {
                // A candidate equal to the current placement is skipped, since that placement
                // already failed.
                if (candidate.rotation == compSize.rotation && candidate.flipped == compSize.flipped && candidate.vflipped == compSize.vflipped) continue;
                if (!isPlacementValid(comp, candidate, nodePoints, terminalAnchors, obsSegs, obsBoxes, netComps, hasAB, nodeAPt, nodeBPt, anchorA, anchorB))
                    continue;
                // The first valid candidate is copied into the existing box object instead of
                // replacing the map entry, so other holders of the box see the change; when none
                // is valid the box stays as it was.
                compSize.x = candidate.x;
                compSize.y = candidate.y;
                compSize.w = candidate.w;
                compSize.h = candidate.h;
                compSize.rotation = candidate.rotation;
                compSize.flipped = candidate.flipped;
                compSize.vflipped = candidate.vflipped;
                break;
            }
        }
        // Node points are rebuilt from the possibly moved boxes, then pinned points keep their old
        // coordinates and pinned flag; a pinned net missing from the recomputed map loses its
        // point.
        LinkedHashMap<Integer, NodePoint> recomputed = computeNodePoints(nets, indexById(comps), compBoxes, terminalAnchors);

        // 保留已固定节点的位置
        for (Map.Entry<Integer, NodePoint> oldEntry : nodePoints.entrySet()) {
            int oldNetId = oldEntry.getKey();
            NodePoint oldN = oldEntry.getValue();
            if (!oldN.pinned) continue;
            NodePoint replaced = recomputed.get(oldNetId);
            if (replaced != null) {
                replaced.x = oldN.x;
                replaced.y = oldN.y;
                replaced.pinned = true;
            }
        }
        // The caller's map is cleared and refilled rather than replaced, so the caller's reference
        // stays current.
        nodePoints.clear();
        nodePoints.putAll(recomputed);
    }

    // 按连线方向为元件选择朝向（0°、0°镜像、90°、90°镜像），并扣除与其他元件引脚线的交叉数
    public static void orientComponents(List<TopoComp> comps, Map<Integer, CompBox> compBoxes,
                                        Map<Integer, NodePoint> nodePoints, Map<String, TerminalAnchor> terminalAnchors) {
        // segsByComp starts with the pin segments of every component with a box at its current
        // placement and is updated after each reorientation, so later components count crossings
        // against the new wiring.
        ArrayList<Integer> compIds = new ArrayList<>();
        LinkedHashMap<Integer, ArrayList<WireSeg>> segsByComp = new LinkedHashMap<>();
        for (TopoComp comp : comps) {
            compIds.add(comp.id);
            CompBox box = compBoxes.get(comp.id);
            if (box == null) continue;
            segsByComp.put(comp.id, pinSegments(comp, box, nodePoints, terminalAnchors));
        }
        for (TopoComp comp : comps) {
            if (comp.symbolType == SymbolType.SLIDING_RHEOSTAT || comp.symbolType == SymbolType.BELL || comp.symbolType == SymbolType.UNKNOWN) continue;
            if (comp.xnTerminalCount > 4) continue;
            CompBox box = compBoxes.get(comp.id);
            if (box == null) continue;
            // Each labelled node votes with the unit direction from the box centre to its node
            // point; nodes closer than 1 unit give no direction. The four scores stand for the
            // stored edge, that edge mirrored left-right, the edge one step further in
            // TerminalLayouts.allSides, and that one mirrored.
            double cx = box.w / 2 + box.x;
            double cy = box.h / 2 + box.y;
            double[] scores = {0.0, 0.0, 0.0, 0.0};
            boolean hasDirection = false;
            for (Pair<Integer, String> item : TerminalLayouts.labelledNodes(comp)) {
                NodePoint node = nodePoints.get(item.getFirst());
                if (node == null) continue;
                TerminalAnchor anchor = terminalAnchors.get(comp.id + ":" + item.getSecond());
                if (anchor == null) continue;
                double dx = node.x - cx;
                double dy = node.y - cy;
                double dist = Math.sqrt(dy * dy + dx * dx);
                if (dist < 1.0) continue;
                double dirX = dx / dist;
                double dirY = dy / dist;
                int edgeIndex = TerminalLayouts.allSides.indexOf(anchor.edge);
                // Uses the anchor's stored edge, not the edge resolved against the box, so scores
                // rate orientations of the base layout. Example: a LEFT anchor whose node lies
                // straight to the left adds 1 to score 0 and -1 to score 1.
                scores[0] += edgeAlignment(anchor.edge, dirX, dirY);
                EdgeSide mirrored;
                switch (anchor.edge) {
                    case LEFT:
                        mirrored = EdgeSide.RIGHT;
                        break;
                    case RIGHT:
                        mirrored = EdgeSide.LEFT;
                        break;
                    default:
                        mirrored = anchor.edge;
                        break;
                }
                scores[1] += edgeAlignment(mirrored, dirX, dirY);
                EdgeSide rotated = (EdgeSide) TerminalLayouts.allSides.get((edgeIndex + 1) % 4);
                scores[2] += edgeAlignment(rotated, dirX, dirY);
                switch (rotated) {
                    case LEFT:
                        rotated = EdgeSide.RIGHT;
                        break;
                    case RIGHT:
                        rotated = EdgeSide.LEFT;
                        break;
                    default:
                        break;
                }
                scores[3] += edgeAlignment(rotated, dirX, dirY);
                hasDirection = true;
            }
            if (hasDirection) {
                // Crossings are counted for the current box as it stands, for the same rotation
                // with a horizontal flip, and for the 90-degree box unflipped and flipped; the
                // 90-degree boxes swap width and height around the same centre.
                int crossings0 = countCrossings(pinSegments(comp, box, nodePoints, terminalAnchors), comp.id, segsByComp, compIds);
                int crossingsMirrored = countCrossings(pinSegments(comp,
                        new CompBox(box.compId, box.x, box.y, box.w, box.h, box.rotation, true, false),
                        nodePoints, terminalAnchors), comp.id, segsByComp, compIds);
                double rotH = box.h;
                double rotW = box.w;
                // Keeps the centre: new x + new width / 2 = x + (w - h) / 2 + h / 2 = x + w / 2.
                // Example: a 100 by 40 box at (0, 0) becomes 40 by 100 at (30, -30).
                double rotX = box.x + (rotW - rotH) / 2;
                double rotY = (rotH - rotW) / 2 + box.y;
                int crossings90 = countCrossings(pinSegments(comp,
                        new CompBox(box.compId, rotX, rotY, rotH, rotW, 90, false, false),
                        nodePoints, terminalAnchors), comp.id, segsByComp, compIds);
                int crossings90Mirrored = countCrossings(pinSegments(comp,
                        new CompBox(box.compId, rotX, rotY, rotH, rotW, 90, true, false),
                        nodePoints, terminalAnchors), comp.id, segsByComp, compIds);
                // Each crossing costs one point of alignment. The strict comparison keeps the
                // lowest index on ties, so the unflipped 0-degree option wins unless another is
                // strictly better.
                double[] totals = {scores[0] - crossings0 * 1.0, scores[1] - crossingsMirrored * 1.0,
                        scores[2] - crossings90 * 1.0, scores[3] - crossings90Mirrored * 1.0};
                int best = 0;
                for (int k = 1; k < 4; k++) {
                    if (totals[k] > totals[best]) {
                        best = k;
                    }
                }
                // Indices 0 and 1 mean rotation 0, 2 and 3 mean 90, and odd indices are flipped.
                // The vertical flip is never changed here.
                int rotation = best >= 2 ? 90 : 0;
                boolean flipped = best == 1 || best == 3;
                if (rotation == box.rotation && flipped == box.flipped) {
                    continue;
                }
                // Width and height are swapped around the centre with the same arithmetic as the
                // crossing test, then the box is snapped to the grid, which may shift it slightly.
                if (rotation != box.rotation) {
                    double oldW = box.w;
                    double oldH = box.h;
                    box.rotation = rotation;
                    box.w = oldH;
                    box.h = oldW;
                    box.x = (oldW - oldH) / 2 + box.x;
                    box.y = (oldH - oldW) / 2 + box.y;
                }
                box.flipped = flipped;
                snapBoxToGrid(box);
                segsByComp.put(comp.id, pinSegments(comp, box, nodePoints, terminalAnchors));
            }
        }
    }

    // 将重叠的元件框相互推开
    public static void separateOverlappingBoxes(Map<Integer, CompBox> compBoxes) {
        // Works on the box objects held by the map, so moves show through compBoxes. Ten passes
        // over all pairs; each box is treated as reaching 25 units further right and down, which
        // keeps that gap between neighbours.
        ArrayList<CompBox> boxes = new ArrayList<>(compBoxes.values());
        for (int pass = 0; pass < 10; pass++) {
            int size = boxes.size();
            for (int i = 0; i < size; i++) {
                int size1 = boxes.size();
                for (int j = i + 1; j < size1; j++) {
                    CompBox a = boxes.get(i);
                    CompBox b = boxes.get(j);
                    double ax = a.x;
                    double bx = b.x;
                    double bRight = b.w + bx + 25.0;
                    if (ax < bRight) {
                        double aRight = a.w + ax + 25.0;
                        if (aRight > bx) {
                            double ay = a.y;
                            double by = b.y;
                            if (ay < b.h + by + 25.0 && ay + a.h + 25.0 > by) {
                                // Depth on each axis is the smaller of the two penetrations; the
                                // pair is pushed apart on the axis with the smaller depth, each
                                // box by half of it, away from the other's centre. Example: a at x
                                // 0 and b at x 60, both 50 wide, give min(75 - 60, 135 - 0) = 15,
                                // so a moves to -7.5 and b to 67.5, which snap to 0 and 75.
                                double overlapX = Math.min(aRight - bx, bRight - ax);
                                double ay2 = a.y;
                                double aBottom = a.h + ay2 + 25.0;
                                double by2 = b.y;
                                double overlapY = Math.min(aBottom - by2, by2 + b.h + 25.0 - ay2);
                                if (!(overlapX <= 0.0) && !(overlapY <= 0.0)) {
                                    double aX = a.x;
                                    double centerDx = b.w / 2 + b.x - (a.w / 2 + aX);
                                    double aY = a.y;
                                    double centerDy = b.h / 2 + b.y - (a.h / 2 + aY);
                                    double sign = -1.0;
                                    // Equal depths push vertically; coincident centres push b
                                    // right or down and a the other way.
                                    if (overlapX < overlapY) {
                                        if (centerDx >= 0.0) {
                                            sign = 1.0;
                                        }
                                        double shift = overlapX / 2 * sign;
                                        a.x = aX - shift;
                                        b.x += shift;
                                    } else {
                                        if (centerDy >= 0.0) {
                                            sign = 1.0;
                                        }
                                        double shift = overlapY / 2 * sign;
                                        a.y = aY - shift;
                                        b.y += shift;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Snapping after each pass can shift boxes back into overlap, which later passes may
            // push apart again; overlaps left after the tenth pass remain.
            for (CompBox box : boxes) {
                snapBoxToGrid(box);
            }
        }
    }

    // 双掷开关公共端锚点朝向其节点所在一侧
    public static void alignDoubleThrowSwitchAnchors(List<TopoComp> comps, Map<Integer, CompBox> compBoxes,
                                                     Map<Integer, NodePoint> nodePoints, Map<String, TerminalAnchor> terminalAnchors) {
        // Only double-throw switches with a resolved B are handled; the B anchor object is
        // rewritten in place, which changes where anchorPoint and pinSegments place that pin from
        // then on.
        for (TopoComp comp : comps) {
            if (comp.symbolType == SymbolType.DOUBLE_THROW_SWITCH) {
                if (comp.nodeB < 0) {
                    continue;
                }
                NodePoint node = nodePoints.get(comp.nodeB);
                CompBox box = compBoxes.get(comp.id);
                TerminalAnchor anchor = terminalAnchors.get(comp.id + ":B");
                if (node != null && box != null && anchor != null) {
                    double cy = box.h / 2 + box.y;
                    EdgeSide side = resolveEdgeSide(box, anchor);
                    // The resolved side is checked, so the unresolved edge written is the one that
                    // resolves to the node's side: a vertically flipped box swaps top and bottom.
                    if (side == EdgeSide.BOTTOM && node.y < cy) {
                        anchor.edge = box.vflipped ? EdgeSide.BOTTOM : EdgeSide.TOP;
                        continue;
                    }
                    if (side == EdgeSide.TOP && node.y >= cy) {
                        anchor.edge = box.vflipped ? EdgeSide.TOP : EdgeSide.BOTTOM;
                    }
                }
            }
        }
    }

    public static LinkedHashMap<Integer, NodePoint> computeNodePoints(List<Net> nets, Map<Integer, TopoComp> byId,
                                                 Map<Integer, CompBox> compBoxes, Map<String, TerminalAnchor> terminalAnchors) {
        LinkedHashMap<Integer, NodePoint> nodePoints = new LinkedHashMap<>();

        // A net's point is the centre of the bounding box of its pins' anchor points; pins without
        // an anchor or box are ignored, and a net with none gets no point here. Example: anchors
        // at (0, 50) and (100, 150) give (50, 100).
        for (Net net : nets) {
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            int count = 0;
            for (Pin p : net.pins) {
                TerminalAnchor anchor = terminalAnchors.get(p.compId + ":" + p.terminalLabel);
                if (anchor == null) continue;
                CompBox size = compBoxes.get(p.compId);
                if (size == null) continue;
                NodePoint pt = anchorPoint(size, anchor);
                if (pt.x < minX) minX = pt.x;
                if (pt.x > maxX) maxX = pt.x;
                if (pt.y < minY) minY = pt.y;
                if (pt.y > maxY) maxY = pt.y;
                count++;
            }
            if (count == 0) continue;
            nodePoints.put(net.netId, new NodePoint(net.netId, (minX + maxX) / 2, (minY + maxY) / 2, false));
        }

        // Fallback for orphan components with no valid anchor positions
        for (TopoComp comp : byId.values()) {
            // A labelled node still without a point, belonging to a component that has a box, is
            // placed at that box's centre; the first component reaching the node decides it. All
            // points created here start unpinned.
            CompBox size = compBoxes.get(comp.id);
            if (size == null) continue;
            double cx = size.x + size.w / 2, cy = size.y + size.h / 2;
            for (Pair<Integer, String> item : TerminalLayouts.labelledNodes(comp)) {
                if (nodePoints.containsKey(item.getFirst())) continue;
                nodePoints.put(item.getFirst(), new NodePoint(item.getFirst(), cx, cy, false));
            }
        }
        return nodePoints;
    }

    public static LinkedHashMap<Integer, TopoComp> indexById(List<TopoComp> comps) {
        // A later component with the same id replaces an earlier one.
        LinkedHashMap<Integer, TopoComp> byId = new LinkedHashMap<>();
        for (TopoComp comp : comps) {
            byId.put(comp.id, comp);
        }
        return byId;
    }

    public static LinkedHashMap<String, TerminalAnchor> buildTerminalAnchors(List<TopoComp> comps) {
        LinkedHashMap<String, TerminalAnchor> anchors = new LinkedHashMap<>();
        for (TopoComp comp : comps) {
            // Anchors are keyed by component id, ':' and role letter, matching the keys the layout
            // methods read. Rheostat A and B sit mid-height on the left and right and C and D at
            // 0.158 of the height on the same sides; the double-throw switch puts B on the bottom
            // edge.
            List<AnchorDef> specs;
            switch (comp.symbolType) {
                case SLIDING_RHEOSTAT:
                    {
                        AnchorDef[] list = new AnchorDef[4];
                        EdgeSide left = EdgeSide.LEFT;
                        list[0] = new AnchorDef("A", left, 0.5);
                        EdgeSide right = EdgeSide.RIGHT;
                        list[1] = new AnchorDef("B", right, 0.5);
                        list[2] = new AnchorDef("C", left, 0.158);
                        list[3] = new AnchorDef("D", right, 0.158);
                        specs = CollectionsKt.listOf(list);
                        break;
                    }
                case DOUBLE_THROW_SWITCH:
                    {
                        AnchorDef[] list = new AnchorDef[3];
                        list[0] = new AnchorDef("A", EdgeSide.LEFT, 0.5);
                        list[1] = new AnchorDef("B", EdgeSide.BOTTOM, 0.5);
                        list[2] = new AnchorDef("C", EdgeSide.RIGHT, 0.5);
                        specs = CollectionsKt.listOf(list);
                        break;
                    }
                case RELAY:
                    specs = TerminalLayouts.leftFirstPins;
                    break;
                case RELAY_MIRROR:
                    specs = TerminalLayouts.rightFirstPins;
                    break;
                default:
                    specs = TerminalLayouts.twoPinLayout;
                    break;
            }
            for (AnchorDef spec : specs) {
                String key = comp.id + ":" + spec.label;
                // A new anchor object per component, so an in-place edit to one component's anchor
                // doesn't reach another's.
                TerminalAnchor anchor = new TerminalAnchor();
                anchor.compId = comp.id;
                anchor.terminalLabel = spec.label;
                anchor.edge = spec.edge;
                anchor.ratio = spec.ratio;
                anchors.put(key, anchor);
            }
        }
        return anchors;
    }

    public static CompBox rotatedBox(CompBox box, int rotation, boolean flipped, boolean vflipped) {
        // Recovers the unrotated size (width and height swapped back when the box is at 90),
        // derives the size for the requested rotation and recentres it on the old centre before
        // snapping. Example: a 100 by 40 box at (0, 0), rotation 0, turned to 90 becomes 40 by 100
        // at (30, -30), snapped to (30, -25).
        int current = box.rotation;
        double baseW = current == 90 ? box.h : box.w;
        double baseH = current == 90 ? box.w : box.h;
        double cx = box.w / 2 + box.x;
        double cy = box.h / 2 + box.y;
        double newW = rotation == 90 ? baseH : baseW;
        double newH = rotation == 90 ? baseW : baseH;
        CompBox result = new CompBox(box.compId, cx - newW / 2, cy - newH / 2, newW, newH, rotation, flipped, vflipped);
        snapBoxToGrid(result);
        return result;
    }

    // 统计引脚线与其他元件引脚线的交叉数
    public static int countCrossings(ArrayList<WireSeg> segs, int compId, LinkedHashMap<Integer, ArrayList<WireSeg>> segsByComp,
                                     ArrayList<Integer> compIds) {
        // Counts proper crossings between the given segments and those stored for each other
        // component, in compIds order; segments on the same net never count, and touching or
        // collinear segments don't count because all four orientation values must be strictly
        // signed.
        int count = 0;
        for (Integer id : compIds) {
            int otherId = id.intValue();
            if (otherId == compId) continue;
            List<WireSeg> others = segsByComp.get(otherId);
            if (others == null) continue;
            for (WireSeg seg : segs) {
                for (WireSeg other : others) {
                    if (seg.netId == other.netId) continue;
                    double o1 = orientation(other.x0, other.y0, other.x1, other.y1, seg.x0, seg.y0);
                    double o2 = orientation(other.x0, other.y0, other.x1, other.y1, seg.x1, seg.y1);
                    double o3 = orientation(seg.x0, seg.y0, seg.x1, seg.y1, other.x0, other.y0);
                    double o4 = orientation(seg.x0, seg.y0, seg.x1, seg.y1, other.x1, other.y1);
                    if ((o1 > 0.0 && o2 < 0.0 || o1 < 0.0 && o2 > 0.0)
                            && (o3 > 0.0 && o4 < 0.0 || o3 < 0.0 && o4 > 0.0)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    //  快照对齐核心辅助
    public static ArrayList<WireSeg> pinSegments(TopoComp comp, CompBox size, Map<Integer, NodePoint> nodePoints, Map<String, TerminalAnchor> terminalAnchors) {
        // One segment per labelled node that has both an anchor and a node point, running from the
        // anchor position on the given box to the node point and tagged with the node id, which
        // later code compares as a net id.
        ArrayList<WireSeg> segs = new ArrayList<>();
        for (Pair<Integer, String> item : TerminalLayouts.labelledNodes(comp)) {
            String label = item.getSecond();
            TerminalAnchor anchor = terminalAnchors.get(comp.id + ":" + label);
            NodePoint nodePt = nodePoints.get(item.getFirst());
            if (anchor == null || nodePt == null) continue;
            NodePoint pinPt = anchorPoint(size, anchor);
            segs.add(new WireSeg(item.getFirst(), pinPt.x, pinPt.y, nodePt.x, nodePt.y));
        }
        return segs;
    }

    public static boolean isPlacementValid(TopoComp comp, CompBox size, Map<Integer, NodePoint> nodePoints, Map<String, TerminalAnchor> terminalAnchors,
                                         ArrayList<WireSeg> obsSegs, ArrayList<CompBox> obsBoxes, LinkedHashMap<Integer, Set<Integer>> netComps,
                                         boolean hasAB, NodePoint nodeAPt, NodePoint nodeBPt,
                                         TerminalAnchor anchorA, TerminalAnchor anchorB) {
        // Pin segments should not cross other components' boxes
        int crossings = 0;
        // Any crossing rejects the placement: own pin segments against other boxes, skipping boxes
        // of components on the same net, and other components' segments against this box.
        ArrayList<WireSeg> mySegs = pinSegments(comp, size, nodePoints, terminalAnchors);
        for (WireSeg seg : mySegs) {
            Set<Integer> members = netComps.get(seg.netId);
            for (CompBox box : obsBoxes) {
                if (members != null && members.contains(box.compId)) continue;
                if (wireIntersectsBox(seg, box)) crossings++;
            }
        }
        // Other components' pin segments should not cross this component's box
        for (WireSeg seg : obsSegs) {
            // Self-containment: skip segments belonging to nets that contain this component
            Set<Integer> members = netComps.get(seg.netId);
            if (members != null && members.contains(comp.id)) continue;
            if (wireIntersectsBox(seg, size)) crossings++;
        }
        if (crossings != 0) return false;
        // Components without an A/B pair are accepted once nothing crosses.
        if (!hasAB) return true;
        // AB components must have collinear terminal point lines for straight line drawing
        if (nodeAPt == null || nodeBPt == null || anchorA == null || anchorB == null) return false;
        NodePoint sideA = anchorPoint(size, anchorA), sideB = anchorPoint(size, anchorB);
        // At rotation 0 both node points must lie within 1 unit of their anchor's height and on
        // the outer side of their anchor, so each wire runs straight out of its pin; other
        // rotations apply the same test with x and y swapped. Example: anchors at (100, 50) and
        // (200, 50) accept node points (60, 50.5) and (240, 50) but reject A at x 120.
        if (size.rotation == 0) {
            if (Math.abs(nodeAPt.y - sideA.y) > 1 || Math.abs(nodeBPt.y - sideB.y) > 1) return false;
            if (sideA.x < sideB.x ? !(nodeAPt.x <= sideA.x + 1 && nodeBPt.x >= sideB.x - 1) : !(nodeAPt.x >= sideA.x - 1 && nodeBPt.x <= sideB.x + 1)) return false;
        } else {
            if (Math.abs(nodeAPt.x - sideA.x) > 1 || Math.abs(nodeBPt.x - sideB.x) > 1) return false;
            if (sideA.y < sideB.y ? !(nodeAPt.y <= sideA.y + 1 && nodeBPt.y >= sideB.y - 1) : !(nodeAPt.y >= sideA.y - 1 && nodeBPt.y <= sideB.y + 1)) return false;
        }
        return true;
    }

    public static NodePoint anchorPoint(CompBox size, TerminalAnchor anchor) {
        // The ratio measures from the top of a left or right edge and from the left of a top or
        // bottom edge; the id -1 marks a geometric point rather than a net. Example: a box at (10,
        // 20), 100 by 40, with a LEFT anchor at 0.5 gives (10, 40).
        EdgeSide edge = resolveEdgeSide(size, anchor);
        double ratio = anchor.ratio;
        if (edge == EdgeSide.LEFT) return new NodePoint(-1, size.x, size.y + size.h * ratio, false);
        if (edge == EdgeSide.RIGHT) return new NodePoint(-1, size.x + size.w, size.y + size.h * ratio, false);
        if (edge == EdgeSide.TOP) return new NodePoint(-1, size.x + size.w * ratio, size.y, false);
        return new NodePoint(-1, size.x + size.w * ratio, size.y + size.h, false);
    }

    public static boolean wireIntersectsBox(WireSeg seg, CompBox box) {
        // Endpoint containment is inclusive, while edge crossings must be proper, so a segment
        // passing through only a corner of the box with both endpoints outside isn't reported.
        double bL = box.x, bT = box.y, bR = box.x + box.w, bB = box.y + box.h;
        // Either endpoint inside box
        if (bL <= seg.x0 && seg.x0 <= bR && bT <= seg.y0 && seg.y0 <= bB) return true;
        if (bL <= seg.x1 && seg.x1 <= bR && bT <= seg.y1 && seg.y1 <= bB) return true;
        // Segment crosses any of the four box edges
        if (segmentsCross(seg.x0, seg.y0, seg.x1, seg.y1, bL, bT, bR, bT)) return true;
        if (segmentsCross(seg.x0, seg.y0, seg.x1, seg.y1, bL, bB, bR, bB)) return true;
        if (segmentsCross(seg.x0, seg.y0, seg.x1, seg.y1, bL, bT, bL, bB)) return true;
        if (segmentsCross(seg.x0, seg.y0, seg.x1, seg.y1, bR, bT, bR, bB)) return true;
        return false;
    }

    public static boolean segmentsCross(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // True only for a proper crossing: each segment's endpoints must lie strictly on opposite
        // sides of the other's line, so shared endpoints, touching and collinear overlap return
        // false.
        double d1 = orientation(x3, y3, x4, y4, x1, y1);
        double d2 = orientation(x3, y3, x4, y4, x2, y2);
        double d3 = orientation(x1, y1, x2, y2, x3, y3);
        double d4 = orientation(x1, y1, x2, y2, x4, y4);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) &&
                ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    // 点 (px, py) 相对有向线段 (x1, y1)→(x2, y2) 的叉积
    public static double orientation(double x1, double y1, double x2, double y2, double px, double py) {
        // Cross product of the segment direction with the vector to the point; zero means
        // collinear and the sign tells the side. Example: segment (0, 0) to (1, 0) and point (0,
        // 1) give 1 * 1 - 0 * 0 = 1.
        return (py - y1) * (x2 - x1) - (px - x1) * (y2 - y1);
    }

    //  布线 + 碰撞检测
    public static ArrayList<CurveWire> routeWires(List<Net> nets, Map<Integer, CompBox> compBoxes,
                                         Map<Integer, NodePoint> nodePoints, Map<String, TerminalAnchor> terminalAnchors,
                                         Map wireOverrides, boolean skipRelaxation) {
        // 深拷贝 nodePoints，迭代松弛修改不影响调用者
        LinkedHashMap<Integer, NodePoint> localPoints = new LinkedHashMap<>();
        // The copy holds fresh NodePoint objects, so relaxation never moves the caller's points;
        // only the returned curves reflect it.
        for (Map.Entry<Integer, NodePoint> e : nodePoints.entrySet()) {
            NodePoint np = e.getValue();
            localPoints.put(e.getKey(), new NodePoint(np.nodeId, np.x, np.y, np.pinned));
        }

        // Initial routing from the copied points; wireOverrides is passed unchanged to WireRouting
        // on this and every later reroute.
        ArrayList<CurveWire> curves = WireRouting.routeWires(nets, compBoxes, localPoints, terminalAnchors, wireOverrides);

        // 跳过内部松弛迭代
        if (skipRelaxation) return curves;

        LinkedHashMap<Integer, Net> netById = new LinkedHashMap<>();
        for (Net net : nets) netById.put(net.netId, net);

        // Build netComps: netId → Set<compId>, for self-containment exemption
        LinkedHashMap<Integer, Set<Integer>> netComps = new LinkedHashMap<>();
        for (Net net : nets) {
            Set<Integer> cs = new LinkedHashSet<>();
            for (Pin p : net.pins) cs.add(p.compId);
            netComps.put(net.netId, cs);
        }

        // Up to 20 rounds; each samples the curves, handles wire crossings and wire-box overlaps,
        // and the loop stops early when no node point moved.
        for (int iter = 0; iter < 20; iter++) {
            // ── Sample each curve once (shared by wire-wire and wire-component collision detection)
            ArrayList<List<Point2D>> sampled = new ArrayList<>();
            for (CurveWire c : curves) sampled.add(WireRouting.sampleWire(c));

            boolean moved = false;
            // ── Batch all wire-wire crossings and relax them together ──
            ArrayList<CrossingPair> crossings = new ArrayList<>();
            // Pairs of unpinned curves on different nets are compared by their sampled polylines;
            // the first proper crossing found records the pair once and ends that pair's search.
            for (int i = 0; i < curves.size(); i++) {
                if (curves.get(i).pinned) continue;
                for (int j = i + 1; j < curves.size(); j++) {
                    if (curves.get(j).pinned) continue;
                    if (curves.get(i).netId == curves.get(j).netId) continue;
                    List<Point2D> si = sampled.get(i), sj = sampled.get(j);
                    boolean found = false;
                    for (int k = 0; k < si.size() - 1 && !found; k++) {
                        for (int l = 0; l < sj.size() - 1; l++) {
                            double ax = si.get(k).pointX, ace = si.get(k).pointY, bx = si.get(k + 1).pointX, be = si.get(k + 1).pointY;
                            double cx2 = sj.get(l).pointX, cc = sj.get(l).pointY, dx2 = sj.get(l + 1).pointX, dc = sj.get(l + 1).pointY;
                            // Same strict orientation test as segmentsCross, written out on the
                            // sample coordinates.
                            double o1 = (ace - cc) * (dx2 - cx2) - (ax - cx2) * (dc - cc);
                            double o2 = (be - cc) * (dx2 - cx2) - (bx - cx2) * (dc - cc);
                            double o3 = (cc - ace) * (bx - ax) - (cx2 - ax) * (be - ace);
                            double o4 = (dc - ace) * (bx - ax) - (dx2 - ax) * (be - ace);
                            if (((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0)) &&
                                    ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0))) {
                                crossings.add(new CrossingPair(i, j));
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!crossings.isEmpty()) {
                // All nets touched by any crossing go to moveNodePoints together, with an empty
                // overlap list.
                LinkedHashSet<Integer> netIds = new LinkedHashSet<>();
                for (CrossingPair pair : crossings) {
                    netIds.add(curves.get(pair.wireA).netId);
                    netIds.add(curves.get(pair.wireB).netId);
                }
                if (WireRouting.moveNodePoints(netIds, curves, localPoints, netById, compBoxes, terminalAnchors, true, EmptyList.INSTANCE)) {
                    moved = true;
                }
            }

            // ── Detect wire-component collisions (reuse sampled points) ──
            ArrayList<CompOverlap> overlaps = WireRouting.boxOverlaps(curves, sampled, compBoxes, netComps);

            if (!overlaps.isEmpty()) {
                // 1. Try curvature adjustment first; only the first segment's control points are adjusted
                boolean curveChanged = false;
                for (CompOverlap overlap : overlaps) {
                    CurveWire curve = curves.get(overlap.wireIdx);
                    // Pinned curves are not modified
                    if (curve.pinned) continue;
                    CompBox db = compBoxes.get(overlap.compId);
                    if (db == null) continue;
                    // The component box is padded by 4 units on each side, and the first and last
                    // samples are left out of the hit search, so contact at the wire's own ends
                    // isn't counted.
                    double pad = 4;
                    double oL = db.x - pad, oT = db.y - pad;
                    double oR = db.x + db.w + pad, oB = db.y + db.h + pad;
                    List<Point2D> samples = sampled.get(overlap.wireIdx);

                    // Find sample index range inside component
                    int firstHit = -1, lastHit = -1;
                    for (int si = 1; si < samples.size() - 1; si++) {
                        if (samples.get(si).pointX >= oL && samples.get(si).pointX <= oR
                                && samples.get(si).pointY >= oT && samples.get(si).pointY <= oB) {
                            if (firstHit < 0) firstHit = si;
                            lastHit = si;
                        }
                    }
                    if (firstHit < 0) continue;

                    List<WireSegment> segments = curve.segments;
                    int lastIdx = segments.size() - 1;
                    // The chord runs from the curve start to the end of its last segment; a chord
                    // of 1 unit or less is treated as degenerate.
                    double chordX = segments.get(lastIdx).toX - curve.fromX;
                    double chordY = segments.get(lastIdx).toY - curve.fromY;
                    double chordLen = Math.sqrt(chordY * chordY + chordX * chordX);

                    // Push direction: the side of the chord opposite to the hit samples
                    double signOut = 1.0;
                    double ux, uy;
                    if (chordLen > 1) {
                        ux = chordX / chordLen;
                        uy = chordY / chordLen;
                        int midIdx = (int) Math.floor((firstHit + lastHit) / 2.0);
                        double midX = samples.get(midIdx).pointX - curve.fromX;
                        double midY = samples.get(midIdx).pointY - curve.fromY;
                        // signOut is -1 when the middle hit sample has a negative cross product
                        // against the chord direction, else 1; the normal below is the chord
                        // direction turned a quarter and multiplied by signOut. Example: chord
                        // along +x and a middle hit at y 10 give cross 10, signOut 1 and normal
                        // (0, 1).
                        double cross = midY * ux - midX * uy;
                        if (cross < 0) signOut = -1.0;
                    } else {
                        ux = 0.0;
                        uy = 0.0;
                    }

                    // Push distance is half the larger box side plus 15. Example: a 60 by 40 box
                    // gives 45.
                    double pushDist = Math.max(db.w, db.h) * 0.5 + 15;
                    WireSegment firstSeg = segments.get(0);
                    if (chordLen > 1) {
                        double nx = -uy * signOut, ny = ux * signOut;
                        // hr is where the hit midpoint sits along the samples, 0 at the start and
                        // 1 at the end. Hits in the first half move the first control point, later
                        // hits the second, by pushDist scaled by distance from the middle.
                        // Example: 21 samples with hits 3 to 5 give hr 0.2 and frac 0.6, so cp1
                        // moves 27 units along the normal for pushDist 45.
                        double hr = (firstHit + lastHit) / 2.0 / (samples.size() - 1);
                        if (hr < 0.5) {
                            double frac = 1 - hr * 2;
                            firstSeg.cp1X = nx * pushDist * frac + (firstSeg.cp1X - curve.fromX + curve.fromX);
                            firstSeg.cp1Y = ny * pushDist * frac + (firstSeg.cp1Y - curve.fromY + curve.fromY);
                        } else {
                            double frac = hr * 2 - 1;
                            firstSeg.cp2X = nx * pushDist * frac + firstSeg.cp2X;
                            firstSeg.cp2Y = ny * pushDist * frac + firstSeg.cp2Y;
                        }
                    } else {
                        // With a degenerate chord signOut stays 1, so the second control point
                        // moves right by pushDist.
                        firstSeg.cp2X = signOut * pushDist + firstSeg.cp2X;
                    }
                    // Set for every overlap that reached this point, whether or not the push
                    // cleared it.
                    curveChanged = true;
                }

                if (curveChanged) {
                    int sz = curves.size();
                    // All curves are resampled, not only the edited ones, before overlaps are
                    // checked again.
                    for (int ci = 0; ci < sz; ci++) sampled.set(ci, WireRouting.sampleWire(curves.get(ci)));
                    // Re-check after curve adjustment
                    ArrayList<CompOverlap> newOverlaps = WireRouting.boxOverlaps(curves, sampled, compBoxes, netComps);
                    if (!newOverlaps.isEmpty()) {
                        // Curves didn't fully resolve — fall through to node relaxation
                        LinkedHashSet<Integer> netIds = new LinkedHashSet<>();
                        for (CompOverlap overlap : newOverlaps) netIds.add(curves.get(overlap.wireIdx).netId);
                        // Only the remaining overlaps and their nets go to moveNodePoints, with
                        // the crossing flag false.
                        if (WireRouting.moveNodePoints(netIds, curves, localPoints, netById, compBoxes, terminalAnchors, false, newOverlaps))
                            moved = true;
                    }
                } else {
                    // 2. No curve could be adjusted — relax node points
                    LinkedHashSet<Integer> netIds = new LinkedHashSet<>();
                    // Reached when no curve was edited, for example when every overlapping curve
                    // is pinned or no interior sample lay in the padded box; all overlapping nets
                    // are then relaxed directly.
                    for (CompOverlap overlap : overlaps) netIds.add(curves.get(overlap.wireIdx).netId);
                    if (WireRouting.moveNodePoints(netIds, curves, localPoints, netById, compBoxes, terminalAnchors, false, overlaps))
                        moved = true;
                }
            }

            // A round without node movement ends the loop and returns the curves as they stand,
            // including any control-point edits; after a move, curves is replaced by a fresh
            // routing from the updated copies.
            if (!moved) break;
            // Rebuild after node movement
            curves = WireRouting.routeWires(nets, compBoxes, localPoints, terminalAnchors, wireOverrides);
        }

        return curves;
    }

    public static void snapBoxToGrid(CompBox b) {
        // At rotation 90 the centre x and the top are snapped; otherwise the left x and the centre
        // y, so the box's centre line across its length lies on the grid. Math.rint rounds halves
        // to even. Example: rotation 0, x 37, y 10 and height 40 give x 25 and y 5, since the
        // centre 30 snaps to 25.
        if (b.rotation == 90) {
            b.x = Math.rint((b.x + b.w * 0.5) / SNAP_GRID) * SNAP_GRID - b.w * 0.5;
            b.y = Math.rint(b.y / SNAP_GRID) * SNAP_GRID;
        } else {
            b.x = Math.rint(b.x / SNAP_GRID) * SNAP_GRID;
            b.y = Math.rint((b.y + b.h * 0.5) / SNAP_GRID) * SNAP_GRID - b.h * 0.5;
        }
    }

    // 锚点在元件框上的实际边（考虑镜像与旋转）
    public static EdgeSide resolveEdgeSide(CompBox box, TerminalAnchor anchor) {
        // Applies the horizontal flip, then the vertical flip, then the 90-degree turn, which maps
        // LEFT to TOP, TOP to RIGHT, RIGHT to BOTTOM and BOTTOM to LEFT. Example: a LEFT anchor on
        // a flipped box at 90 becomes RIGHT, then BOTTOM. Rotations other than 90 leave the edge
        // unturned.
        EdgeSide edge = anchor.edge;
        if (box.flipped) {
            switch (edge) {
                case LEFT:
                    edge = EdgeSide.RIGHT;
                    break;
                case RIGHT:
                    edge = EdgeSide.LEFT;
                    break;
                default:
                    break;
            }
        }
        if (box.vflipped) {
            switch (edge) {
                case TOP:
                    edge = EdgeSide.BOTTOM;
                    break;
                case BOTTOM:
                    edge = EdgeSide.TOP;
                    break;
                default:
                    break;
            }
        }
        if (box.rotation == 90) {
            switch (edge) {
                case LEFT:
                    edge = EdgeSide.TOP;
                    break;
                case RIGHT:
                    edge = EdgeSide.BOTTOM;
                    break;
                case TOP:
                    edge = EdgeSide.RIGHT;
                    break;
                case BOTTOM:
                    edge = EdgeSide.LEFT;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        return edge;
    }

    // 方向向量在该边外法线上的投影
    public static double edgeAlignment(EdgeSide side, double dx, double dy) {
        // Returns the component of the direction along the edge's outward normal, with y growing
        // downward so TOP faces -y: 1 when the direction points straight out of that edge, -1 when
        // straight into it.
        switch (side) {
            case LEFT:
                dx = -dx;
                break;
            case RIGHT:
                break;
            case TOP:
                dx = -dy;
                break;
            case BOTTOM:
                dx = dy;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return dx;
    }

    public static void drawLine(Canvas canvas, Paint paint, double x1, double y1, double x2, double y2) {
        // Narrows the double coordinates to float for Canvas.
        canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, paint);
    }

    public static void fillCircle(Canvas canvas, Paint paint, double cx, double cy, double radius) {
        // Leaves the paint in STROKE style afterwards, whatever style it had before, so lines
        // drawn after a dot stay outlines.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) cx, (float) cy, (float) radius, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static void drawBattery(Canvas canvas, Paint paint, double width, double height) {
        // Draws around the origin from -width/2 to width/2: a short plate at -0.1 width reaching
        // 0.22 height each way, a long plate at +0.1 width reaching 0.4 height each way, and the
        // sign labels 0.08 width outside each plate at text size rint(0.28 height). Example: width
        // 100 puts the plates at -10 and 10 and the labels at -18 and 18.
        double plateX = width * 0.1;
        double negX = -plateX;
        drawLine(canvas, paint, -width / 2, 0.0, negX, 0.0);
        float posPlate = (float) plateX;
        float zero = (float) 0.0;
        canvas.drawLine(posPlate, zero, (float) (width / 2), zero, paint);
        Path shortPlate = new Path();
        float negPlate = (float) negX;
        double negHeight = -height;
        shortPlate.moveTo(negPlate, (float) (negHeight * 0.22));
        shortPlate.lineTo(negPlate, (float) (0.22 * height));
        canvas.drawPath(shortPlate, paint);
        Path longPlate = new Path();
        longPlate.moveTo(posPlate, (float) (negHeight * 0.4));
        longPlate.lineTo(posPlate, (float) (height * 0.4));
        canvas.drawPath(longPlate, paint);
        double textSize = Math.rint(0.28 * height);
        double gap = width * 0.08;
        drawCenteredText(negX - gap, textSize, canvas, paint, "\u2212");
        drawCenteredText(plateX + gap, textSize, canvas, paint, "+");
    }

    public static void drawDoubleThrowSwitch(Canvas canvas, Paint paint, double width, double height, Integer toggle, Boolean flipped) {
        // Three contacts are dotted at -0.3, 0 and 0.3 of the width, and the common lead runs from
        // the centre down by half the height, or up when flipped is true. Example: width 100 puts
        // contacts at -30, 0 and 30.
        double negWidth = -width;
        double leftX = negWidth * 0.3;
        double rightX = 0.3 * width;
        double dir = Boolean.TRUE.equals(flipped) ? -1.0 : 1.0;
        drawLine(canvas, paint, negWidth / 2, 0.0, leftX, 0.0);
        float zero = (float) 0.0;
        canvas.drawLine(zero, zero, zero, (float) (dir * height / 2), paint);
        float contact = (float) rightX;
        canvas.drawLine(contact, zero, (float) (width / 2), zero, paint);
        fillCircle(canvas, paint, leftX, 0.0, 4.0);
        fillCircle(canvas, paint, 0.0, 0.0, 4.0);
        fillCircle(canvas, paint, rightX, 0.0, 4.0);
        Path blade = new Path();
        blade.moveTo(zero, 0.0F);
        // Toggle 1 draws the blade from the centre up to 0.15 height above the right contact and
        // down onto it, toggle 2 does the same to the left contact, and null or any other value
        // leaves it open, slanting up and left.
        if (toggle == null || toggle.intValue() != 1) {
            if (toggle == null || toggle.intValue() != 2) {
                blade.lineTo((float) (0.12 * negWidth), (float) (-height * 0.4));
            } else {
                contact = (float) leftX;
                blade.lineTo(contact, (float) (-height * 0.15));
                blade.lineTo(contact, 0.0F);
            }
        } else {
            blade.lineTo(contact, (float) (-height * 0.15));
            blade.lineTo(contact, 0.0F);
        }
        canvas.drawPath(blade, paint);
    }

    public static void drawMeter(double width, double height, Canvas canvas, Paint paint, String label) {
        // The circle radius is the smaller of 0.3 width and 0.42 height, and the leads run from
        // the symbol ends to the circle; the label is centred on the origin. Example: width 80 and
        // height 40 give radius 16.8.
        double radius = Math.min(0.3 * width, 0.42 * height);
        drawLine(canvas, paint, -width / 2, 0.0, -radius, 0.0);
        float r = (float) radius;
        float zero = (float) 0.0;
        canvas.drawLine(r, zero, (float) (width / 2), zero, paint);
        canvas.drawCircle(0.0F, 0.0F, r, paint);
        drawCenteredText(0.0, Math.rint(radius * 3.5), canvas, paint, label);
    }

    public static void drawRelay(Canvas canvas, Paint paint, double width, double height, Integer toggle, boolean mirrored) {
        // The coil box spans 0.3 height above and below the axis, mostly left of centre, or right
        // of it when mirrored; leads on the top and bottom rows run from the outer edge to the
        // coil's near side. Contact lines on the top row, the axis and the bottom row run from the
        // pivot at 0.2 width to the far edge, mirrored likewise.
        double topY = -height * 0.3;
        double bottomY = 0.3 * height;
        double negWidth = -width;
        double coilLeft = mirrored ? negWidth * 0.05 : negWidth * 0.2;
        double coilRight = mirrored ? width * 0.2 : width * 0.05;
        double leadX = mirrored ? width / 2 : -width / 2;
        double pivotX;
        if (mirrored) {
            pivotX = -width * 0.2;
        } else {
            pivotX = width * 0.2;
        }
        double contactX;
        if (mirrored) {
            contactX = -width / 2;
        } else {
            contactX = width / 2;
        }
        double coilWidth = coilRight - coilLeft;
        double bladeDir = 1.0;
        // The multiplier picks the coil's right edge when mirrored and its left edge otherwise.
        drawLine(canvas, paint, leadX, topY, (mirrored ? 1.0 : 0.0) * coilWidth + coilLeft, topY);
        float bottom = (float) bottomY;
        canvas.drawLine((float) leadX, bottom, (float) (coilWidth * (mirrored ? 1.0 : 0.0) + coilLeft), bottom, paint);
        float top = (float) topY;
        canvas.drawRect((float) coilLeft, top, (float) coilRight, bottom, paint);
        drawCenteredText((coilLeft + coilRight) / 2, Math.rint(bottomY - topY), canvas, paint, "K");
        float pivot = (float) pivotX;
        float contact = (float) contactX;
        canvas.drawLine(pivot, top, contact, top, paint);
        fillCircle(canvas, paint, pivotX, topY, 2.5);
        float zero = (float) 0.0;
        canvas.drawLine(pivot, zero, contact, zero, paint);
        fillCircle(canvas, paint, pivotX, 0.0, 2.5);
        canvas.drawLine(pivot, bottom, contact, bottom, paint);
        fillCircle(canvas, paint, pivotX, bottomY, 2.5);
        if (mirrored) {
            bladeDir = -1.0;
        }
        Path blade = new Path();
        blade.moveTo(pivot, 0.0F);
        float bladeX;
        double bladeY;
        // The blade starts at the pivot on the axis and ends 0.15 width further out, 0.05 height
        // beyond the top row, or beyond the bottom row when toggle is 1; mirroring flips its
        // horizontal direction.
        if (toggle == null || toggle.intValue() != 1) {
            bladeX = (float) (bladeDir * width * 0.15 + pivotX);
            bladeY = topY - height * 0.05;
        } else {
            bladeX = (float) (bladeDir * width * 0.15 + pivotX);
            bladeY = height * 0.05 + bottomY;
        }
        blade.lineTo(bladeX, (float) bladeY);
        canvas.drawPath(blade, paint);
    }

    public static void drawSlidingRheostat(Canvas canvas, Paint paint, double width, double height, double percent) {
        // The body is 0.55 width by 0.32 height, centred, and the slider sits at the body's left
        // plus percent of its width, so 0 and 1 reach the body's ends. Example: width 100 and
        // percent 0.25 give -27.5 + 13.75 = -13.75.
        double bodyW = width * 0.55;
        double leftEnd = -width / 2;
        double bodyLeft = -bodyW / 2;
        double railHalf = width * 0.2;
        drawLine(canvas, paint, leftEnd, 0.0, bodyLeft, 0.0);
        float bodyRight = (float) (bodyW / 2);
        float zero = (float) 0.0;
        float rightEnd = (float) (width / 2);
        canvas.drawLine(bodyRight, zero, rightEnd, zero, paint);
        double bodyH = height * 0.32;
        double bodyTop = -bodyH / 2;
        float top = (float) bodyTop;
        canvas.drawRect((float) bodyLeft, top, bodyRight, (float) (bodyH / 2), paint);
        double sliderX = bodyLeft + bodyW * percent;
        float slider = (float) sliderX;
        // The rail runs at 0.44 height above the axis across the full width, and the slider line
        // drops from it to the top of the body.
        float railY = (float) (-height * 0.44);
        canvas.drawLine(slider, railY, slider, top, paint);
        float railLeft = (float) -railHalf;
        float railRight = (float) railHalf;
        canvas.drawLine(railLeft, railY, railRight, railY, paint);
        canvas.drawLine(railLeft, railY, (float) leftEnd, railY, paint);
        canvas.drawLine(railRight, railY, rightEnd, railY, paint);
        Path arrow = new Path();
        arrow.moveTo(slider, top);
        double arrowHalf = width * 0.08;
        float arrowY = (float) (bodyTop - 0.08 * height);
        arrow.lineTo((float) (sliderX - arrowHalf), arrowY);
        arrow.lineTo((float) (sliderX + arrowHalf), arrowY);
        // The arrow triangle points at the body top; it is filled and then stroked, leaving the
        // paint in STROKE style.
        arrow.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(arrow, paint);
    }

    public static void drawCenteredText(double x, double textSize, Canvas canvas, Paint paint, String text) {
        // Centres text on x and on the horizontal axis: the baseline sits at minus half of ascent
        // plus descent, so the glyph box straddles y 0. Example: ascent -20 and descent 6 give a
        // baseline at 7. Alignment and style are reset to LEFT and STROKE afterwards.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize((float) textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float ascent = paint.ascent();
        canvas.drawText(text, (float) x, (float) (-(paint.descent() + ascent) / 2.0), paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.STROKE);
    }
}
