/*
 * Geometry for schematic wires drawn as chains of cubic Bézier segments. routeWires builds one
 * CurveWire per pin, running from its terminal anchor to its net's node point. sampleWire turns a
 * wire into a polyline, which boxOverlaps and moveNodePoints test against boxes and other wires.
 * moveNodePoints changes NodePoint objects in the shared pts map in place, so wires built before a
 * move still end at the old spot until they are routed again.
 */
package com.zalvaro.laboratory.schematic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The schematic's wires: routing each pin to its node, sampling and smoothing curves, and moving node points off crossings. */
public final class WireRouting {
    private WireRouting() {
    }

    /** Samples a wire as a polyline: its start, then 16 points per segment, ending at the last segment's end. */
    public static List<Point2D> sampleWire(CurveWire curve) {
        ArrayList<Point2D> points = new ArrayList<>();
        double x0 = curve.fromX, y0 = curve.fromY;
        points.add(new Point2D(x0, y0));
        for (WireSegment seg : (List<WireSegment>) curve.segments) {
            // Bernstein form with u = 1 - t. i starts at 1 because t = 0 is the point already
            // added, so n segments give 1 + 16n points, e.g. 33 for two segments.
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
    public static ArrayList<CompOverlap> boxOverlaps(List<CurveWire> curves, List<List<Point2D>> samples, Map<Integer, CompBox> boxes,
                                                     Map<Integer, Set<Integer>> netComps) {
        ArrayList<CompOverlap> overlaps = new ArrayList<>();
        for (int i = 0; i < curves.size(); i++) {
            Set<Integer> own = netComps.get(curves.get(i).netId);
            List<Point2D> pts = samples.get(i);
            for (CompBox box : boxes.values()) {
                if (own != null && own.contains(box.compId)) continue;
                // Only samples strictly between the wire's two ends are tested.
                for (int k = 1; k < pts.size() - 1; k++) {
                    Point2D p = pts.get(k);
                    // There is a margin of 4 on each side: a box at x 100 with width 50 catches
                    // samples from x 96 to 154.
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
    public static double distanceSquaredToCubic(double x0, double y0, WireSegment seg, double px, double py, double limit, double[] outT) {
        // limit is a squared distance, so r is its root. The curve stays inside the convex hull of
        // its control points, so a point more than r beyond their bounding box cannot be within r
        // of it.
        double r = Math.sqrt(limit);
        if (px < Math.min(Math.min(x0, seg.cp1X), Math.min(seg.cp2X, seg.toX)) - r
                || px > Math.max(Math.max(x0, seg.cp1X), Math.max(seg.cp2X, seg.toX)) + r
                || py < Math.min(Math.min(y0, seg.cp1Y), Math.min(seg.cp2Y, seg.toY)) - r
                || py > Math.max(Math.max(y0, seg.cp1Y), Math.max(seg.cp2Y, seg.toY)) + r) {
            return Double.POSITIVE_INFINITY;
        }
        double bestT = 0, best = Double.POSITIVE_INFINITY;
        // A coarse pass over 33 evenly spaced t values picks the starting point for the refinement
        // below.
        for (int i = 0; i <= 32; i++) {
            double d = cubicDistanceSquared(x0, y0, seg, i / 32.0, px, py);
            if (d < best) {
                best = d;
                bestT = i / 32.0;
            }
        }
        // Halving steps around the best sample.
        for (double step = 1 / 64.0; step > 1e-6; step /= 2) {
            for (double t : new double[]{bestT - step, bestT + step}) {
                if (t < 0 || t > 1) continue;
                double d = cubicDistanceSquared(x0, y0, seg, t, px, py);
                if (d < best) {
                    best = d;
                    bestT = t;
                }
            }
        }
        // The returned squared distance is not checked against limit, so a point inside the box
        // margin can still return more than limit.
        outT[0] = bestT;
        return best;
    }

    private static double cubicDistanceSquared(double x0, double y0, WireSegment seg, double t, double px, double py) {
        double u = 1 - t;
        double x = u * u * u * x0 + 3 * u * u * t * seg.cp1X + 3 * u * t * t * seg.cp2X + t * t * t * seg.toX;
        double y = u * u * u * y0 + 3 * u * u * t * seg.cp1Y + 3 * u * t * t * seg.cp2Y + t * t * t * seg.toY;
        return (x - px) * (x - px) + (y - py) * (y - py);
    }

    /**
     * Smooths segments [from, to) of the path that starts at (startX, startY) and runs through every segment end:
     * each segment gets Catmull-Rom control points (tangents clamped at the path ends). The ends stay where they are.
     */
    public static void smoothSegments(List<WireSegment> segs, int from, int to, double startX, double startY) {
        // These are the knots: q[0] is the path start and q[i + 1] is the end of segment i, so
        // segment i runs from q[i] to q[i + 1].
        int n = segs.size();
        double[] qx = new double[n + 1], qy = new double[n + 1];
        qx[0] = startX;
        qy[0] = startY;
        for (int i = 0; i < n; i++) {
            qx[i + 1] = segs.get(i).toX;
            qy[i + 1] = segs.get(i).toY;
        }
        for (int i = from; i < to; i++) {
            // At the path ends the missing neighbour is replaced by the segment's own end knot,
            // which gives a one-sided tangent.
            int prev = Math.max(i - 1, 0), next = Math.min(i + 2, n);
            WireSegment seg = segs.get(i);
            // Each control point sits a sixth of the neighbour-to-neighbour chord away from its
            // knot, the Bézier form of a uniform Catmull-Rom spline. For example, x knots 0, 30,
            // 90 give segment 1 cp1 = 30 + 90/6 = 45 and cp2 = 90 - 60/6 = 80.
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
    public static ArrayList<CurveWire> routeWires(List<Net> nets, Map<Integer, CompBox> boxes, LinkedHashMap<Integer, NodePoint> pts,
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
                // The start always comes from the current box and anchor; an override supplies
                // only its segments.
                NodePoint start = SchematicLayout.anchorPoint(box, anchor);
                ArrayList<WireSegment> segs = new ArrayList<>();
                WireOverride ov = overrides.get(pinKey);
                if (ov != null && !ov.segments.isEmpty()) {
                    for (WireSegment s : (List<WireSegment>) ov.segments) {
                        segs.add(new WireSegment(s.cp1X, s.cp1Y, s.cp2X, s.cp2Y, s.toX, s.toY));
                    }
                    // Only the final end follows the node; the segments were copied above, so the
                    // stored override keeps its own points and interior ends stay as shaped.
                    segs.get(segs.size() - 1).toX = end.x;
                    segs.get(segs.size() - 1).toY = end.y;
                    curves.add(new CurveWire(net.netId, pinKey, start.x, start.y, segs, true));
                    continue;
                }
                EdgeSide side = SchematicLayout.resolveEdgeSide(box, anchor);
                // This is the outward unit normal of the anchor's edge. For any side other than
                // the four, both values stay 0 and the first control point sits on the start.
                double nx = side == EdgeSide.LEFT ? -1 : side == EdgeSide.RIGHT ? 1 : 0;
                double ny = side == EdgeSide.TOP ? -1 : side == EdgeSide.BOTTOM ? 1 : 0;
                // reach is half the straight start-to-node distance, clamped to 10..60: 40 apart
                // gives 20, 300 gives 60, and 8 gives 10.
                double reach = Math.max(10, Math.min(60, Math.hypot(end.x - start.x, end.y - start.y) / 2));
                // The second control point coincides with the end, so the curve leaves along the
                // normal and then bends toward the node.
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
    public static boolean moveNodePoints(Set<Integer> netIds, List<CurveWire> curves, LinkedHashMap<Integer, NodePoint> pts,
                                         Map<Integer, Net> netById, Map<Integer, CompBox> boxes, Map<String, TerminalAnchor> anchors,
                                         boolean crossingMode, List<CompOverlap> overlaps) {
        boolean moved = false;
        for (Integer netId : netIds) {
            NodePoint np = pts.get(netId);
            Net net = netById.get(netId);
            if (np == null || np.pinned || net == null) continue;
            ArrayList<NodePoint> ends = new ArrayList<>();
            Set<Integer> own = new LinkedHashSet<>();
            // Every component of the net is exempt from the box score, even one whose pin has no
            // box or anchor and so adds no end.
            for (Pin pin : net.pins) {
                own.add(pin.compId);
                CompBox box = boxes.get(pin.compId);
                TerminalAnchor anchor = anchors.get(pin.compId + ":" + pin.terminalLabel);
                if (box != null && anchor != null) ends.add(SchematicLayout.anchorPoint(box, anchor));
            }
            ArrayList<List<Point2D>> others = new ArrayList<>();
            if (crossingMode) {
                // Other nets' wires are sampled once per net, and only in crossing mode; box mode
                // leaves others empty.
                for (CurveWire c : curves) if (c.netId != netId) others.add(sampleWire(c));
            }
            // The current spot sets the baseline score. A candidate must score strictly lower, so
            // ties keep the point where it is.
            int best = nodeScore(np.x, np.y, ends, own, others, boxes, crossingMode);
            double bestX = np.x, bestY = np.y;
            int[] dxs = {1, -1, 0, 0, 1, 1, -1, -1}, dys = {0, 0, 1, -1, 1, -1, 1, -1};
            // Ring k tries 8 directions k grid steps out. The search stops after the first ring
            // that finds a better spot, or at once when the score is already 0, so a nearer gain
            // wins over a larger one farther away.
            for (int k = 1; k <= 4 && best > 0 && bestX == np.x && bestY == np.y; k++) {
                for (int d = 0; d < 8; d++) {
                    // Candidates are rounded onto the grid, so an off-grid point lands on it. With
                    // a grid of 25, x 110 one step right gives rint(135 / 25) = 5, so 125.
                    double cx = Math.rint((np.x + SchematicLayout.SNAP_GRID * k * dxs[d]) / SchematicLayout.SNAP_GRID) * SchematicLayout.SNAP_GRID;
                    double cy = Math.rint((np.y + SchematicLayout.SNAP_GRID * k * dys[d]) / SchematicLayout.SNAP_GRID) * SchematicLayout.SNAP_GRID;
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
                    // Each pair of consecutive samples is one edge. Every edge the straight line
                    // crosses adds 1, so one wire can add several.
                    for (int k = 0; k < o.size() - 1; k++) {
                        if (SchematicLayout.segmentsCross(e.x, e.y, x, y, o.get(k).pointX, o.get(k).pointY,
                                o.get(k + 1).pointX, o.get(k + 1).pointY)) score++;
                    }
                }
            } else {
                for (CompBox box : boxes.values()) {
                    // Adds 1 per end for each box outside the net that the straight end-to-node
                    // line meets.
                    if (!own.contains(box.compId) && SchematicLayout.wireIntersectsBox(new WireSeg(-1, e.x, e.y, x, y), box)) score++;
                }
            }
        }
        return score;
    }
}
