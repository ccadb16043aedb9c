package com.huawei.hms.core.aidl;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.Rect;
import com.zalvaro.laboratory.model.WireData;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;
import com.zalvaro.laboratory.parser.TerminalType;
import com.zalvaro.laboratory.solver.CandidateInfo;
import com.zalvaro.laboratory.ui.canvas.ComponentRenderer;
import com.zalvaro.laboratory.schematic.CompBox;
import com.zalvaro.laboratory.schematic.CompOverlap;
import com.zalvaro.laboratory.schematic.CurveWire;
import com.zalvaro.laboratory.schematic.EdgeSide;
import com.zalvaro.laboratory.schematic.Net;
import com.zalvaro.laboratory.schematic.NodePoint;
import com.zalvaro.laboratory.schematic.Pin;
import com.zalvaro.laboratory.schematic.SchematicLayout;
import com.zalvaro.laboratory.schematic.TerminalAnchor;
import com.zalvaro.laboratory.schematic.WireOverride;
import com.zalvaro.laboratory.schematic.WireSeg;
import java.util.LinkedHashMap;
import com.zalvaro.laboratory.schematic.Point2D;
import com.zalvaro.laboratory.schematic.WireSegment;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

/**
 * The static helpers that the app's files call through one merged class: the Kotlin runtime checks and
 * collection, file and math functions (each one line over the real library), and the app's own solver
 * and schematic-routing steps.
 */
public final class b_2 {
    private b_2() {
    }

    public static void Z(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void Y(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static boolean G(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void W(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void u1(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    @SafeVarargs
    public static <T> List<T> S0(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static int U0(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static int l1(double value) {
        return MathKt.roundToInt(value);
    }

    public static String i1(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void z1(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static CoroutineContext c1(CoroutineContext context, CoroutineContext element) {
        return context.plus(element);
    }

    // ─── 电路求解 ───

    /** 从 start 出发沿无向邻接表可到达的全部节点（含 start）。 */
    public static Set<Integer> K0(Set<Integer>[] adj, int start) {
        Set<Integer> seen = new LinkedHashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            for (Integer next : adj[queue.poll()]) {
                if (seen.add(next)) {
                    queue.add(next);
                }
            }
        }
        return seen;
    }

    /** 不可用的电阻值（非数、无穷或不为正），求解时以 0.001 Ω 代替。 */
    public static boolean F(double resistance) {
        return Double.isNaN(resistance) || Double.isInfinite(resistance) || resistance <= 0.0;
    }

    /** 列主元高斯消元解 A·x = b（在副本上进行）；矩阵奇异时返回 null。 */
    public static double[] x0(double[][] a, double[] b) {
        int n = b.length;
        double[][] m = new double[n][];
        double[] x = b.clone();
        double scale = 0.0;
        for (int i = 0; i < n; i++) {
            m[i] = a[i].clone();
            for (double v : m[i]) scale = Math.max(scale, Math.abs(v));
        }
        double eps = 1e-12 * (scale > 0.0 ? scale : 1.0);
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) pivot = row;
            }
            if (Math.abs(m[pivot][col]) < eps) return null;
            double[] rowTmp = m[col]; m[col] = m[pivot]; m[pivot] = rowTmp;
            double xTmp = x[col]; x[col] = x[pivot]; x[pivot] = xTmp;
            for (int row = col + 1; row < n; row++) {
                double f = m[row][col] / m[col][col];
                if (f == 0.0) continue;
                for (int k = col; k < n; k++) m[row][k] -= f * m[col][k];
                x[row] -= f * x[col];
            }
        }
        for (int row = n - 1; row >= 0; row--) {
            double sum = x[row];
            for (int k = row + 1; k < n; k++) sum -= m[row][k] * x[k];
            x[row] = sum / m[row][row];
        }
        return x;
    }

    /** 未标固定电压、也无 nummax 层的直流电源的电压（两节干电池）。 */
    private static final double DC_DEFAULT_VOLTAGE = 3.0;
    /** 无 nummax 层的交流电源的电压（家庭电路电压）。 */
    private static final double AC_DEFAULT_VOLTAGE = 220.0;
    /** freq 滑块拉满时的频率（Hz）；求解每 0.2 s 一次，1 Hz 一个周期至少取 5 个点。 */
    private static final double AC_MAX_FREQUENCY = 1.0;

    /** 求解输入的指纹：求解读取的每一项都写进去，任一项变化即重新求解；时间只在有交流电源时计入。 */
    public static String O(List<ComponentModel> components, List<WireData> wires, double time) {
        StringBuilder sb = new StringBuilder();
        for (ComponentModel c : components) {
            sb.append('|').append(c.getId()).append(',').append(c.getTopCategory()).append(',').append(c.getThirdCategory())
                    .append(',').append(c.getPosX()).append(',').append(c.getPosY())
                    .append(',').append(c.getCanvasWidth()).append(',').append(c.getCanvasHeight())
                    .append(',').append(c.getDesignWidthPx()).append(',').append(c.getDesignHeightPx())
                    .append(',').append(c.getScale()).append(',').append(c.getDisplayScale())
                    .append(',').append(c.getVisibleToggleGroup()).append(',').append(c.getRotaryAngle())
                    .append(',').append(c.getBroken()).append(',').append(c.getInternalCurrents())
                    .append(',').append(c.getTerminals()).append(',').append(c.getFunctionalLayers());
            for (double[] offset : c.getLayerOffsets()) sb.append(Arrays.toString(offset));
            for (double[] size : c.getLayerImageSizes()) sb.append(Arrays.toString(size));
            for (FunctionalLayer fl : c.getFunctionalLayers()) {
                if (fl.getTerminalType() == TerminalType.AC_POS) {
                    sb.append("@").append(time);
                    break;
                }
            }
        }
        for (WireData w : wires) {
            sb.append("|w").append(w.getId()).append(',').append(w.getStartCompId()).append(',').append(w.getStartLayer())
                    .append(',').append(w.getStartFunctionalLayer()).append(',').append(w.getEndCompId())
                    .append(',').append(w.getEndLayer()).append(',').append(w.getEndFunctionalLayer());
        }
        return sb.toString();
    }

    /** 第一个 nummax 层的值，没有时为 fallback。 */
    private static double numMax(ComponentModel comp, double fallback) {
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            if (fl.getFuncType() == LayerFuncType.NUM_MAX && fl.getParams().getValue() != null) {
                return fl.getParams().getValue();
            }
        }
        return fallback;
    }

    /** 指定类型（dh-td / freq / phase）的第一个拖动层的 percent；没有该层时为 null。 */
    private static Double dragPercent(ComponentModel comp, String dragType) {
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            if (fl.getFuncType() == LayerFuncType.DRAG_HORIZONTAL && dragType.equals(fl.getDragType())) {
                return fl.getPercent() != null ? fl.getPercent() : 0.0;
            }
        }
        return null;
    }

    /**
     * 直流电源电压：第一个 DC_POS 层标的固定电压（如 DC(+3V)）；否则为可调电源：最大值（nummax，缺省 3 V）
     * 乘以旋钮转角占最大转角的比例，没有旋钮时即为最大值。
     */
    public static double D0(ComponentModel comp) {
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            if (fl.getTerminalType() == TerminalType.DC_POS) {
                if (fl.getParams().getFixedVoltage() != null) return fl.getParams().getFixedVoltage();
                break;
            }
        }
        double max = numMax(comp, DC_DEFAULT_VOLTAGE);
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            if (fl.getFuncType() == LayerFuncType.ROTARY_KNOB) {
                int maxAngle = fl.getMaxAccumAngle() != null ? fl.getMaxAccumAngle() : 210;
                return max * comp.getRotaryAngle() / maxAngle;
            }
        }
        return max;
    }

    /**
     * 交流电源在 time 时刻的电压。幅值为 nummax（缺省 220 V），有 dh-td 滑块时乘以 (1 - percent)（与表针的显示一致）。
     * 有 freq 滑块时为正弦：频率 percent × 1 Hz，相位 phase 滑块 percent × 2π；没有 freq 滑块时取有效值（常量）。
     */
    public static double z0(ComponentModel comp, double time) {
        double amplitude = numMax(comp, AC_DEFAULT_VOLTAGE);
        Double level = dragPercent(comp, "dh-td");
        if (level != null) amplitude *= 1 - level;
        Double freq = dragPercent(comp, "freq");
        if (freq == null) return amplitude;
        Double phase = dragPercent(comp, "phase");
        double phi = phase != null ? 2 * Math.PI * phase : 0.0;
        return amplitude * Math.sin(2 * Math.PI * AC_MAX_FREQUENCY * freq * time + phi);
    }

    /** 该层所在节点属于当前连通分量时，把它作为参考地候选加入。 */
    public static void e0(FunctionalLayer fl, int priority, ComponentModel comp, Map<String, Integer> nodeIdMap,
                          List<Integer> nodesInZeta, List<CandidateInfo> candidates) {
        if (fl == null) return;
        Integer node = nodeIdMap.get(comp.getId() + "_f_" + fl.getLayerIndex());
        if (node != null && nodesInZeta.contains(node)) {
            candidates.add(new CandidateInfo(node, priority));
        }
    }

    /** 功能层的画布矩形；该层没有偏移或尺寸时为 null。 */
    public static Rect F0(ComponentModel comp, FunctionalLayer fl) {
        int index = fl.getLayerIndex();
        if (index < 0 || index >= comp.getLayerOffsets().size() || index >= comp.getLayerImageSizes().size()) {
            return null;
        }
        return ComponentRenderer.getLayerBounds(comp, fl);
    }

    /** The text of an asset file (UTF-8); "" when it cannot be read. */
    public static String g(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return TextStreamsKt.readText(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    /** The ","-joined service list current with the scanned services that it lacks added at its end. */
    public static String i(String current, String scanned) {
        Set<String> services = new LinkedHashSet<>();
        for (String name : (current + "," + scanned).split(",")) {
            if (!name.isEmpty()) services.add(name);
        }
        return TextUtils.join(",", services);
    }

    /** Whether a cached route's expiry time (ms) has passed; none counts as passed. */
    public static boolean x(Long expireTime) {
        return expireTime == null || System.currentTimeMillis() > expireTime;
    }

    /** Samples a wire as a polyline: its start, then 16 points per segment, ending at the last segment's end. */
    public static List<Point2D> B(CurveWire curve) {
        ArrayList<Point2D> points = new ArrayList<>();
        double x0 = curve.fromX, y0 = curve.fromY;
        points.add(new Point2D(x0, y0));
        for (WireSegment seg : (List<WireSegment>) curve.segments) {
            for (int i = 1; i <= 16; i++) {
                double t = i / 16.0, u = 1 - t;
                points.add(new Point2D(u * u * u * x0 + 3 * u * u * t * seg.cp1X + 3 * u * t * t * seg.cp2X + t * t * t * seg.toX,
                        u * u * u * y0 + 3 * u * u * t * seg.cp1Y + 3 * u * t * t * seg.cp2Y + t * t * t * seg.toY));
            }
            x0 = seg.toX;
            y0 = seg.toY;
        }
        return points;
    }

    /**
     * One overlap per wire and component box (grown by 4) that an interior sample of the wire falls in. Boxes of
     * the components on the wire's own net are skipped.
     */
    public static ArrayList<CompOverlap> y(List<CurveWire> curves, List<List<Point2D>> samples, Map<Integer, CompBox> boxes,
                                           Map<Integer, Set<Integer>> netComps) {
        ArrayList<CompOverlap> overlaps = new ArrayList<>();
        for (int i = 0; i < curves.size(); i++) {
            Set<Integer> own = netComps.get(curves.get(i).netId);
            List<Point2D> pts = samples.get(i);
            for (CompBox box : boxes.values()) {
                if (own != null && own.contains(box.compId)) continue;
                for (int k = 1; k < pts.size() - 1; k++) {
                    Point2D p = pts.get(k);
                    if (p.pointX >= box.x - 4 && p.pointX <= box.x + box.w + 4 && p.pointY >= box.y - 4 && p.pointY <= box.y + box.h + 4) {
                        overlaps.add(new CompOverlap(i, box.compId));
                        break;
                    }
                }
            }
        }
        return overlaps;
    }

    /**
     * Squared distance from (px, py) to the cubic from (x0, y0) through seg, with the nearest t written to outT[0].
     * A point farther than sqrt(limit) from the control polygon's bounds returns infinity and leaves outT alone.
     */
    public static double A(double x0, double y0, WireSegment seg, double px, double py, double limit, double[] outT) {
        double r = Math.sqrt(limit);
        if (px < Math.min(Math.min(x0, seg.cp1X), Math.min(seg.cp2X, seg.toX)) - r
                || px > Math.max(Math.max(x0, seg.cp1X), Math.max(seg.cp2X, seg.toX)) + r
                || py < Math.min(Math.min(y0, seg.cp1Y), Math.min(seg.cp2Y, seg.toY)) - r
                || py > Math.max(Math.max(y0, seg.cp1Y), Math.max(seg.cp2Y, seg.toY)) + r) {
            return Double.POSITIVE_INFINITY;
        }
        double bestT = 0, best = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= 32; i++) {
            double d = cubicDist2(x0, y0, seg, i / 32.0, px, py);
            if (d < best) {
                best = d;
                bestT = i / 32.0;
            }
        }
        // Halving steps around the best sample.
        for (double step = 1 / 64.0; step > 1e-6; step /= 2) {
            for (double t : new double[]{bestT - step, bestT + step}) {
                if (t < 0 || t > 1) continue;
                double d = cubicDist2(x0, y0, seg, t, px, py);
                if (d < best) {
                    best = d;
                    bestT = t;
                }
            }
        }
        outT[0] = bestT;
        return best;
    }

    private static double cubicDist2(double x0, double y0, WireSegment seg, double t, double px, double py) {
        double u = 1 - t;
        double x = u * u * u * x0 + 3 * u * u * t * seg.cp1X + 3 * u * t * t * seg.cp2X + t * t * t * seg.toX;
        double y = u * u * u * y0 + 3 * u * u * t * seg.cp1Y + 3 * u * t * t * seg.cp2Y + t * t * t * seg.toY;
        return (x - px) * (x - px) + (y - py) * (y - py);
    }

    /**
     * Smooths segments [from, to) of the path that starts at (startX, startY) and runs through every segment end:
     * each segment gets Catmull-Rom control points (tangents clamped at the path ends). The ends stay where they are.
     */
    public static void p1(List<WireSegment> segs, int from, int to, double startX, double startY) {
        int n = segs.size();
        double[] qx = new double[n + 1], qy = new double[n + 1];
        qx[0] = startX;
        qy[0] = startY;
        for (int i = 0; i < n; i++) {
            qx[i + 1] = segs.get(i).toX;
            qy[i + 1] = segs.get(i).toY;
        }
        for (int i = from; i < to; i++) {
            int prev = Math.max(i - 1, 0), next = Math.min(i + 2, n);
            WireSegment seg = segs.get(i);
            seg.cp1X = qx[i] + (qx[i + 1] - qx[prev]) / 6;
            seg.cp1Y = qy[i] + (qy[i + 1] - qy[prev]) / 6;
            seg.cp2X = qx[i + 1] - (qx[next] - qx[i]) / 6;
            seg.cp2Y = qy[i + 1] - (qy[next] - qy[i]) / 6;
        }
    }

    /**
     * One wire per pin of every net, from the pin's anchor to the net's node point. A pin with a user-shaped
     * wire gets a copy of its segments, pinned, from the current anchor with the last end on the node; any other
     * pin gets one cubic that leaves its box straight out of the anchor's edge and ends at the node. Pins without
     * a box, anchor or node point get no wire.
     */
    public static ArrayList<CurveWire> z(List<Net> nets, Map<Integer, CompBox> boxes, LinkedHashMap<Integer, NodePoint> pts,
                                         Map<String, TerminalAnchor> anchors, Map<String, WireOverride> overrides) {
        ArrayList<CurveWire> curves = new ArrayList<>();
        for (Net net : nets) {
            NodePoint end = pts.get(net.netId);
            if (end == null) continue;
            for (Pin pin : net.pins) {
                String pinKey = pin.compId + ":" + pin.terminalLabel;
                CompBox box = boxes.get(pin.compId);
                TerminalAnchor anchor = anchors.get(pinKey);
                if (box == null || anchor == null) continue;
                NodePoint start = SchematicLayout.anchorPoint(box, anchor);
                ArrayList<WireSegment> segs = new ArrayList<>();
                WireOverride ov = overrides.get(pinKey);
                if (ov != null && !ov.segments.isEmpty()) {
                    for (WireSegment s : (List<WireSegment>) ov.segments) {
                        segs.add(new WireSegment(s.cp1X, s.cp1Y, s.cp2X, s.cp2Y, s.toX, s.toY));
                    }
                    segs.get(segs.size() - 1).toX = end.x;
                    segs.get(segs.size() - 1).toY = end.y;
                    curves.add(new CurveWire(net.netId, pinKey, start.x, start.y, segs, true));
                    continue;
                }
                EdgeSide side = SchematicLayout.resolveEdgeSide(box, anchor);
                double nx = side == EdgeSide.LEFT ? -1 : side == EdgeSide.RIGHT ? 1 : 0;
                double ny = side == EdgeSide.TOP ? -1 : side == EdgeSide.BOTTOM ? 1 : 0;
                double reach = Math.max(10, Math.min(60, Math.hypot(end.x - start.x, end.y - start.y) / 2));
                segs.add(new WireSegment(start.x + nx * reach, start.y + ny * reach, end.x, end.y, end.x, end.y));
                curves.add(new CurveWire(net.netId, pinKey, start.x, start.y, segs, false));
            }
        }
        return curves;
    }

    /**
     * Moves the unpinned node points of the listed nets to the nearest grid point (25 apart, up to 4 steps out,
     * outside every box) where the net's straight pin lines have fewer crossings with the other nets' wires
     * (crossingMode) or cross fewer boxes of components not on the net. Returns true if any point moved.
     */
    public static boolean C(Set<Integer> netIds, List<CurveWire> curves, LinkedHashMap<Integer, NodePoint> pts,
                            Map<Integer, Net> netById, Map<Integer, CompBox> boxes, Map<String, TerminalAnchor> anchors,
                            boolean crossingMode, List<CompOverlap> overlaps) {
        boolean moved = false;
        for (Integer netId : netIds) {
            NodePoint np = pts.get(netId);
            Net net = netById.get(netId);
            if (np == null || np.pinned || net == null) continue;
            ArrayList<NodePoint> ends = new ArrayList<>();
            Set<Integer> own = new LinkedHashSet<>();
            for (Pin pin : net.pins) {
                own.add(pin.compId);
                CompBox box = boxes.get(pin.compId);
                TerminalAnchor anchor = anchors.get(pin.compId + ":" + pin.terminalLabel);
                if (box != null && anchor != null) ends.add(SchematicLayout.anchorPoint(box, anchor));
            }
            ArrayList<List<Point2D>> others = new ArrayList<>();
            if (crossingMode) {
                for (CurveWire c : curves) if (c.netId != netId) others.add(B(c));
            }
            int best = nodeScore(np.x, np.y, ends, own, others, boxes, crossingMode);
            double bestX = np.x, bestY = np.y;
            int[] dxs = {1, -1, 0, 0, 1, 1, -1, -1}, dys = {0, 0, 1, -1, 1, -1, 1, -1};
            for (int k = 1; k <= 4 && best > 0 && bestX == np.x && bestY == np.y; k++) {
                for (int d = 0; d < 8; d++) {
                    double cx = Math.rint((np.x + 25 * k * dxs[d]) / 25.0) * 25.0;
                    double cy = Math.rint((np.y + 25 * k * dys[d]) / 25.0) * 25.0;
                    boolean inBox = false;
                    for (CompBox box : boxes.values()) {
                        if (cx >= box.x && cx <= box.x + box.w && cy >= box.y && cy <= box.y + box.h) inBox = true;
                    }
                    if (inBox) continue;
                    int score = nodeScore(cx, cy, ends, own, others, boxes, crossingMode);
                    if (score < best) {
                        best = score;
                        bestX = cx;
                        bestY = cy;
                    }
                }
            }
            if (bestX != np.x || bestY != np.y) {
                np.x = bestX;
                np.y = bestY;
                moved = true;
            }
        }
        return moved;
    }

    /** Crossings of the lines from ends to (x, y) with the other wires, or with the boxes not in own. */
    private static int nodeScore(double x, double y, List<NodePoint> ends, Set<Integer> own, List<List<Point2D>> others,
                                 Map<Integer, CompBox> boxes, boolean crossingMode) {
        int score = 0;
        for (NodePoint e : ends) {
            if (crossingMode) {
                for (List<Point2D> o : others) {
                    for (int k = 0; k < o.size() - 1; k++) {
                        if (SchematicLayout.segmentsCross(e.x, e.y, x, y, o.get(k).pointX, o.get(k).pointY,
                                o.get(k + 1).pointX, o.get(k + 1).pointY)) score++;
                    }
                }
            } else {
                for (CompBox box : boxes.values()) {
                    if (!own.contains(box.compId) && SchematicLayout.wireIntersectsBox(new WireSeg(-1, e.x, e.y, x, y), box)) score++;
                }
            }
        }
        return score;
    }
}
