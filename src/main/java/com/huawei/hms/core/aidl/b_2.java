package com.huawei.hms.core.aidl;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import com.zalvaro.laboratory.schematic.CompBox;
import com.zalvaro.laboratory.schematic.CompOverlap;
import com.zalvaro.laboratory.schematic.CurveWire;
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
}
