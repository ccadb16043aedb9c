/*
 * Static steps of the circuit solve. The node graph is split by reachability into connected
 * groups, and each group collects ground candidates from its layers. The resulting linear system
 * is solved by Gaussian elimination, with source voltages read from each component's functional
 * layers and sliders. inputSignature condenses every solver input into one string, so an unchanged
 * circuit can be recognised without solving again.
 */
package com.zalvaro.laboratory.solver;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.Rect;
import com.zalvaro.laboratory.model.WireData;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;
import com.zalvaro.laboratory.parser.TerminalType;
import com.zalvaro.laboratory.ui.canvas.ComponentRenderer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 电路求解的各步：连通、方程组、电源电压、参考地候选和求解输入的指纹。 */
public final class SolverFunctions {
    private SolverFunctions() {
    }

    /** 从 start 出发沿无向邻接表可到达的全部节点（含 start）。 */
    public static Set<Integer> reachableNodes(Set<Integer>[] adj, int start) {
        Set<Integer> seen = new LinkedHashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // start is marked before the loop, so it is in the result even with no neighbours;
        // seen.add returning false stops repeats and cycles.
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
    public static boolean isUnusableResistance(double resistance) {
        return Double.isNaN(resistance) || Double.isInfinite(resistance) || resistance <= 0.0;
    }

    /** 列主元高斯消元解 A·x = b（在副本上进行）；矩阵奇异时返回 null。 */
    public static double[] solveLinearSystem(double[][] a, double[] b) {
        int n = b.length;
        double[][] m = new double[n][];
        // b and every row of a are cloned, so the caller's arrays stay untouched. x starts as b
        // and turns into the solution in place, and n = 0 returns an empty array.
        double[] x = b.clone();
        double scale = 0.0;
        for (int i = 0; i < n; i++) {
            m[i] = a[i].clone();
            for (double v : m[i]) scale = Math.max(scale, Math.abs(v));
        }
        // The zero threshold scales with the largest entry, e.g. 1e-6 when that entry is 1e6. An
        // all-zero matrix uses 1e-12 and fails at the first pivot.
        double eps = 1e-12 * (scale > 0.0 ? scale : 1.0);
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                // This is partial pivoting: the largest magnitude in the column becomes the pivot,
                // so every elimination factor is at most 1 in size.
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) pivot = row;
            }
            if (Math.abs(m[pivot][col]) < eps) return null;
            double[] rowTmp = m[col]; m[col] = m[pivot]; m[pivot] = rowTmp;
            double xTmp = x[col]; x[col] = x[pivot]; x[pivot] = xTmp;
            // Example: rows [2 1 | 3] and [1 3 | 5]. f = 0.5 makes the second row [0 2.5 | 3.5],
            // so back substitution gives x2 = 1.4 and x1 = 0.8.
            for (int row = col + 1; row < n; row++) {
                double f = m[row][col] / m[col][col];
                if (f == 0.0) continue;
                for (int k = col; k < n; k++) m[row][k] -= f * m[col][k];
                x[row] -= f * x[col];
            }
        }
        // Every diagonal entry passed the eps test, so these divisions never divide by zero.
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
    public static String inputSignature(List<ComponentModel> components, List<WireData> wires, double time) {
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
            // Arrays.toString is needed here because an array's own toString shows only its
            // identity, not its numbers.
            for (double[] offset : c.getLayerOffsets()) sb.append(Arrays.toString(offset));
            for (double[] size : c.getLayerImageSizes()) sb.append(Arrays.toString(size));
            for (FunctionalLayer fl : c.getFunctionalLayers()) {
                // Time enters only through an AC_POS layer, once per such component, so a DC-only
                // circuit gives the same string at every time.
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
                // A matching slider with no percent counts as 0.0, unlike a missing slider, which
                // returns null.
                return fl.getPercent() != null ? fl.getPercent() : 0.0;
            }
        }
        return null;
    }

    /**
     * 直流电源电压：第一个 DC_POS 层标的固定电压（如 DC(+3V)）；否则为可调电源：最大值（nummax，缺省 3 V）
     * 乘以旋钮转角占最大转角的比例，没有旋钮时即为最大值。
     */
    public static double dcVoltage(ComponentModel comp) {
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            // Only the first DC_POS layer is read; without a fixed voltage the loop breaks and the
            // adjustable path applies.
            if (fl.getTerminalType() == TerminalType.DC_POS) {
                if (fl.getParams().getFixedVoltage() != null) return fl.getParams().getFixedVoltage();
                break;
            }
        }
        double max = numMax(comp, DC_DEFAULT_VOLTAGE);
        for (FunctionalLayer fl : comp.getFunctionalLayers()) {
            if (fl.getFuncType() == LayerFuncType.ROTARY_KNOB) {
                // Example: nummax 12 V at angle 105 of 210 gives 6 V. The angle is not clamped, so
                // past the maximum the voltage exceeds nummax.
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
    public static double acVoltage(ComponentModel comp, double time) {
        double amplitude = numMax(comp, AC_DEFAULT_VOLTAGE);
        Double level = dragPercent(comp, "dh-td");
        if (level != null) amplitude *= 1 - level;
        Double freq = dragPercent(comp, "freq");
        if (freq == null) return amplitude;
        Double phase = dragPercent(comp, "phase");
        double phi = phase != null ? 2 * Math.PI * phase : 0.0;
        // Example: 220 V with dh-td 0.25, freq 0.5, time 0.5 s and no phase gives 165 · sin(2π ·
        // 0.5 · 0.5) = 165 · sin(π/2) = 165 V.
        return amplitude * Math.sin(2 * Math.PI * AC_MAX_FREQUENCY * freq * time + phi);
    }

    /** 该层所在节点属于当前连通分量时，把它作为参考地候选加入。 */
    public static void addGroundCandidate(FunctionalLayer fl, int priority, ComponentModel comp, Map<String, Integer> nodeIdMap,
                                          List<Integer> groupNodes, List<CandidateInfo> candidates) {
        if (fl == null) return;
        // The key is the component id, "_f_" and the layer index; a layer with no node entry adds
        // nothing.
        Integer node = nodeIdMap.get(comp.getId() + "_f_" + fl.getLayerIndex());
        if (node != null && groupNodes.contains(node)) {
            candidates.add(new CandidateInfo(node, priority));
        }
    }

    /** 功能层的画布矩形；该层没有偏移或尺寸时为 null。 */
    public static Rect layerRect(ComponentModel comp, FunctionalLayer fl) {
        int index = fl.getLayerIndex();
        // A negative index, or one past either per-layer list, returns null before the renderer is
        // called.
        if (index < 0 || index >= comp.getLayerOffsets().size() || index >= comp.getLayerImageSizes().size()) {
            return null;
        }
        return ComponentRenderer.getLayerBounds(comp, fl);
    }
}
