/*
 * Renders a circuit schematic from component and net lists and lets the user rearrange it by
 * touch. setCircuit stores the input and bumps inputVersion. rebuildLayout, which runs at the
 * start of every draw and every touch-down, either builds a fresh DiagramLayout and fits it to the
 * view, or carries box and node positions over to the new input. onDraw paints a pixel-space
 * header, then the diagram in dp units below it, then a message line and an optional intro
 * overlay. onTouchEvent picks a drag target on press in the order control point, wire, component,
 * and moves it on move. On release it snaps the target to the 25-unit grid and re-runs the layout
 * helpers. layoutVersion is shared state that keys the cached wire routes, so any edit to layout
 * geometry has to bump it.
 */
package com.zalvaro.laboratory.ui.canvas;

import util.CoordinateMapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.zalvaro.laboratory.schematic.AnalysisMessage;
import com.zalvaro.laboratory.schematic.CompBox;
import com.zalvaro.laboratory.schematic.ControlPointHit;
import com.zalvaro.laboratory.schematic.CurveWire;
import com.zalvaro.laboratory.schematic.DiagramLayout;
import com.zalvaro.laboratory.schematic.EdgeSide;
import com.zalvaro.laboratory.schematic.MessageLevel;
import com.zalvaro.laboratory.schematic.Net;
import com.zalvaro.laboratory.schematic.NodePoint;
import com.zalvaro.laboratory.schematic.Pin;
import com.zalvaro.laboratory.schematic.Point2D;
import com.zalvaro.laboratory.schematic.SchematicLayout;
import com.zalvaro.laboratory.schematic.SymbolType;
import com.zalvaro.laboratory.schematic.TerminalAnchor;
import com.zalvaro.laboratory.schematic.TopoComp;
import com.zalvaro.laboratory.schematic.WireHitResult;
import com.zalvaro.laboratory.schematic.WireRouting;
import com.zalvaro.laboratory.schematic.WireOverride;
import com.zalvaro.laboratory.schematic.WireSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Works in two coordinate spaces. The header, close button, message and intro overlay use raw
 * pixels. The diagram is drawn after translating down by the header height and scaling by density,
 * so boxes, node points and wires are in dp. Touch handling converts pointer coordinates the same
 * way: x / density, and (y - headerHeight) / density.
 */
public final class CircuitDiagramView extends View {

    /**
     * Which object a press has grabbed. COMP moves a CompBox, WIRE moves a net's NodePoint, and
     * CTRLPT moves the end of one segment inside a WireOverride. Any target other than CTRLPT or
     * WIRE takes the component branch in the move and release handlers.
     */
    public enum DragTarget {
        COMP,
        WIRE,
        CTRLPT;

        private static final EnumEntries<DragTarget> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<DragTarget> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Pixels per dp from the display metrics. It divides touch coordinates and scales the diagram
     * canvas, so both must use this same value.
     */
    public final double density;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. This one Paint is reused for every stroke and fill, so each
     * drawing step sets its own style, colour, width and path effect instead of relying on what
     * the previous step left.
     */
    public final Paint strokePaint = new Paint(1);
    /**
     * Shared text paint; each step that centres text puts the alignment back to LEFT afterwards.
     */
    public final TextPaint textPaint = new TextPaint(1);
    /**
     * Main-looper handler. It runs the delayed redraw tasks and the control-point long-press task,
     * and all of its callbacks are dropped in onDetachedFromWindow.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Close-button hit area in pixels, rebuilt on every onDraw. Touch-down tests it before any
     * diagram hit test, so it stays empty until the first frame is drawn.
     */
    public final RectF hitRect = new RectF();
    /**
     * Diagram area in dp: the view width, and the view height minus the header. onDraw sets these
     * before rebuilding. They stay 0 before the first draw, which skips the fit-to-view step, and
     * the release handlers clamp dropped nodes and boxes to them.
     */
    public double viewWidth;
    public double viewHeight;

    /**
     * Touch radius in dp. Comparisons use its square (225), so a press 14 dp from a control point
     * hits it and one 16 dp away does not.
     */
    public final double hitRadius = 15.0;
    /**
     * Widens each component box by 6 dp on every side for the component hit test only. A 100x36
     * box therefore takes presses over 112x48.
     */
    public final double hitPadding = 6.0;

    /**
     * Latest input from setCircuit. The layout is built from components and nets, but drawing and
     * hit-testing use shownComponents and shownNets, which rebuildLayout updates only when it
     * applies the input.
     */
    public List components = EmptyList.INSTANCE;
    public List nets = EmptyList.INSTANCE;
    public List shownComponents = EmptyList.INSTANCE;
    public List shownNets = EmptyList.INSTANCE;
    /**
     * Layout holder: compBoxes by component id, nodePoints by net id, anchors and overrides by pin
     * key.
     */
    public DiagramLayout layout;
    /**
     * Text shown at the bottom. It is copied from pendingMessage only when a layout is built from
     * scratch, and setCircuit updates pendingMessage only while there is no layout.
     */
    public AnalysisMessage message;
    public AnalysisMessage pendingMessage;
    /**
     * Called when the close button area is pressed; it may be null.
     */
    public Function0<Unit> onCloseClicked;

    /**
     * setCircuit increments inputVersion. rebuildLayout records the applied value, so a mismatch
     * means new input is waiting to be merged into the existing layout.
     */
    public int inputVersion;
    public int appliedInputVersion = -1;
    /**
     * cachedWires is valid while wiresVersion equals layoutVersion. Any code that moves boxes,
     * node points or overrides outside a drag must increment layoutVersion, or computeWires keeps
     * returning the old routes.
     */
    public int layoutVersion;
    public int wiresVersion = -1;
    public ArrayList cachedWires = new ArrayList();

    /**
     * Set on touch-down when something is hit, and cleared on release or cancel. It also tells
     * onDraw which highlight to paint and whether to skip the grid.
     */
    public DragState dragState;

    /**
     * Redraw throttle state. lastFrameTime is the uptime of the last immediate invalidate.
     */
    public boolean frameScheduled;
    public long lastFrameTime;
    /**
     * While true, the intro overlay is drawn, and the next touch-down only dismisses it.
     */
    public boolean showIntro = true;

    /**
     * density is read once here, so a later change to the display metrics does not reach this
     * view.
     */
    public CircuitDiagramView(Context ctx) {
        super(ctx, null, 0);
        density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * View width in dp over 360, clamped to [0.9, 1.6]. A 540 dp width gives 1.5, a 300 dp width
     * gives 0.83 raised to 0.9, and an unmeasured view is treated as 360 dp wide, giving 1.0.
     */
    public final double getScale() {
        double sw = getWidth() > 0 ? (double) getWidth() / density : 360.0;
        return Math.max(0.9, Math.min(1.6, sw / 360.0));
    }

    /**
     * Header height in pixels: 50 dp times the scale. With scale 1.5 and density 2 that is 150 px.
     * Both drawing and touch conversion subtract this value, so they stay aligned.
     */
    public final double getHeaderHeight() {
        return 50.0 * getScale() * density;
    }

    /**
     * Has three outcomes. With no layout it builds a fresh one and fits it to the view. With
     * unapplied input it updates the existing layout in place of rebuilding. Otherwise it does
     * nothing. It runs on every onDraw and every touch-down, so the no-change path must stay
     * cheap.
     */
    public final void rebuildLayout() {
        DiagramLayout newLayout;
        if (layout == null) {
            // Snapshots the input as the shown lists and takes the pending message; later drawing
            // and hit tests read these snapshots.
            List comps = components; shownComponents = comps;
            List nts = nets; shownNets = nts;
            message = pendingMessage;

            // These Kotlin checks throw NullPointerException when given null.
            Intrinsics.checkNotNullParameter(comps, "comps");
            Intrinsics.checkNotNullParameter(nts, "nets");
            // With no components the layout is empty. Its maps have no entries, so the fit step
            // below finds no bounds and leaves it alone.
            if (comps.isEmpty()) {
                newLayout = new DiagramLayout();
            } else {
                Map nodeIndex = SchematicLayout.indexById(comps);

                Map boxes = new LinkedHashMap();
                // Each component gets a 100-unit-wide box centred on its origX/origY, with a
                // height chosen by symbol type. A BELL at (300, 200) starts at x 250, y 160, size
                // 100x80, before grid snapping.
                for (TopoComp comp : (List<TopoComp>) comps) {
                    double boxH;
                    switch (comp.symbolType) {
                        case BELL:
                            boxH = 80.0;
                            break;
                        case SLIDING_RHEOSTAT:
                            boxH = 72.0;
                            break;
                        default:
                            boxH = 36.0;
                            break;
                    }

                    double boxW = 100.0;
                    CompBox box = new CompBox(comp.id, comp.origX - boxW / (double) 2, comp.origY - boxH / (double) 2, boxW, boxH, 0, false, false);
                    SchematicLayout.snapBoxToGrid(box);
                    boxes.put(comp.id, box);
                }
                // Overlaps are pushed apart before anchors and node points are computed, so the
                // first node points reflect the spread-out boxes.
                SchematicLayout.separateOverlappingBoxes(boxes);

                // Anchors are keyed by pin key ("compId:label"); overrides and syncPinPosition use
                // the same keys.
                Map anchors = SchematicLayout.buildTerminalAnchors(comps);

                // This first pass of node points only feeds the orientation, alignment and
                // snapping steps below.
                Map nodePoints = SchematicLayout.computeNodePoints(nts, nodeIndex, boxes, anchors);

                // Order matters. Rotation and flipping decide where terminals sit, the
                // double-throw alignment and snapping then work on those oriented boxes, and a
                // second separation undoes any overlap that snapping created.
                SchematicLayout.orientComponents(comps, boxes, nodePoints, anchors);
                SchematicLayout.alignDoubleThrowSwitchAnchors(comps, boxes, nodePoints, anchors);
                SchematicLayout.snapComponents(comps, nts, boxes, nodePoints, anchors);
                SchematicLayout.separateOverlappingBoxes(boxes);

                // Boxes moved after the first pass, so node points are computed again from the
                // final boxes.
                Map finalNodePoints = SchematicLayout.computeNodePoints(nts, nodeIndex, boxes, anchors);

                // A fresh build starts with an empty override map, so any user-added control
                // points are dropped here.
                newLayout = new DiagramLayout(boxes, finalNodePoints, anchors, new LinkedHashMap());
            }

            // Installed and versioned before fitting; the fit below changes the same box and point
            // objects in place.
            layout = newLayout;
            appliedInputVersion = inputVersion;
            layoutVersion++;

            // Fit the fresh layout into the visible area, centred and never enlarged.
            if (viewWidth > 0.0 && viewHeight > 0.0) {
                Map nodePoints3 = newLayout.nodePoints;
                Map compBoxes3 = newLayout.compBoxes;

                double margin3;
                // The bounds cover every box rectangle and every node point. Node points have no
                // extent, so they only widen the bounds by their position.
                double minX = Double.POSITIVE_INFINITY;
                double minY = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = Double.NEGATIVE_INFINITY;
                for (CompBox b : (Collection<CompBox>) compBoxes3.values()) {
                    double x = b.x;
                    if (x < minX) {
                        minX = x;
                    }
                    double y = b.y;
                    if (y < minY) {
                        minY = y;
                    }
                    double right = b.x + b.w;
                    if (right > maxX) {
                        maxX = right;
                    }
                    double bot = b.h + b.y;
                    if (bot > maxY) {
                        maxY = bot;
                    }
                }
                for (NodePoint p : (Collection<NodePoint>) nodePoints3.values()) {
                    double px = p.x;
                    if (px < minX) {
                        minX = px;
                    }
                    double py = p.y;
                    if (py < minY) {
                        minY = py;
                    }
                    if (px > maxX) {
                        maxX = px;
                    }
                    if (py > maxY) {
                        maxY = py;
                    }
                }

                // minX stays infinite only when there are neither boxes nor node points, and then
                // nothing is moved.
                if (minX != Double.POSITIVE_INFINITY) {
                    double contentW = maxX - minX;
                    double contentH = maxY - minY;

                    // This early return leaves the layout in its unfitted coordinates, though it
                    // has already been installed and versioned.
                    if (contentW < 1.0 || contentH < 1.0) {
                        return;
                    }

                    // Margin is at least 40 dp, or 6% of the shorter side. For a 400x600 area, 6%
                    // of 400 is 24, so 40 is used and the target area is 320x520.
                    margin3 = Math.max(40.0, Math.min(viewWidth, viewHeight) * 0.06);
                    double targetW3 = viewWidth - margin3 * (double) 2;
                    double targetH3 = viewHeight - margin3 * (double) 2;

                    double cx = (minX + maxX) / (double) 2;
                    double cy = (minY + maxY) / (double) 2;

                    // Scaling moves only box centres, never box sizes, so the largest half-width
                    // and half-height are reserved inside the target before the scale is chosen.
                    double maxHw = 0.0;
                    double maxHh = 0.0;
                    for (CompBox b : (Collection<CompBox>) compBoxes3.values()) {
                        double hw = b.w / (double) 2;
                        if (hw > maxHw) {
                            maxHw = hw;
                        }
                        double hh = b.h / (double) 2;
                        if (hh > maxHh) {
                            maxHh = hh;
                        }
                    }

                    double halfNodeW = contentW / (double) 2;
                    if (!(halfNodeW > 0.0)) {
                        halfNodeW = 1.0;
                    }
                    // Free half-width over half the content width. With target width 320, largest
                    // half-width 50 and content width 500, sx is (160 - 50) / 250 = 0.44.
                    double sx = (targetW3 / (double) 2 - maxHw) / halfNodeW;

                    double halfNodeH = contentH / (double) 2;
                    if (!(halfNodeH > 0.0)) {
                        halfNodeH = 1.0;
                    }
                    double sy = (targetH3 / (double) 2 - maxHh) / halfNodeH;

                    // Capping at 1.0 means a layout that already fits keeps its spacing and is
                    // only recentred.
                    double scale = Math.min(sx, Math.min(sy, 1.0));

                    double viewCx = viewWidth / (double) 2;
                    double viewCy = viewHeight / (double) 2;
                    // Each box centre is moved relative to the content centre, scaled, placed
                    // about the view centre, and then its unchanged half size is subtracted. With
                    // scale 0.5, a centre 200 right of cx lands 100 right of viewCx.
                    for (CompBox b : (Collection<CompBox>) compBoxes3.values()) {
                        double bx = b.x;
                        double hw = b.w / (double) 2;
                        double by = b.y;
                        double hh = b.h / (double) 2;
                        b.x = (bx + hw - cx) * scale + viewCx - hw;
                        b.y = (by + hh - cy) * scale + viewCy - hh;
                    }
                    for (NodePoint p : (Collection<NodePoint>) nodePoints3.values()) {
                        // Node points get the same centre, scale and view centre as the box
                        // centres, so wires stay attached to the moved boxes.
                        p.x = CoordinateMapper.mapLinear(p.x, cx, scale, viewCx);
                        p.y = CoordinateMapper.mapLinear(p.y, cy, scale, viewCy);
                    }
                }
            }
        } else if (inputVersion != appliedInputVersion) {
            // Incremental path: existing positions, user-pinned nodes and overrides are kept
            // wherever the new input still matches them.
            List newComps = components;
            List newNets = nets;
            Map oldCompMap = new LinkedHashMap();
            for (TopoComp c : (List<TopoComp>) shownComponents) {
                oldCompMap.put(c.id, c);
            }

            // The layout is stale when the number of components or nets changes, or when any
            // component is new or differs in symbol type or in its nodeA through nodeE
            // connections.
            boolean stale = newComps.size() != shownComponents.size() || newNets.size() != shownNets.size();
            if (!stale) {
                for (TopoComp comp : (List<TopoComp>) newComps) {
                    TopoComp old = (TopoComp) oldCompMap.get(comp.id);
                    if (old == null || old.symbolType != comp.symbolType || old.nodeA != comp.nodeA || old.nodeB != comp.nodeB || !Intrinsics.areEqual(old.nodeC, comp.nodeC) || !Intrinsics.areEqual(old.nodeD, comp.nodeD) || !Intrinsics.areEqual(old.nodeE, comp.nodeE)) {
                        stale = true;
                        break;
                    }
                }
            }
            if (!stale) {
                // Not stale: only the component list is swapped, so name, switch-state or slider
                // changes show on the next draw without moving anything. shownNets and
                // layoutVersion are left as they were.
                shownComponents = newComps;
            } else {
                List oldNets = shownNets;
                shownComponents = newComps;
                shownNets = newNets;

                DiagramLayout oldLayout = layout;
                // This path is only reached when layout is non-null, so this check holds.
                Intrinsics.checkNotNull(oldLayout);
                Intrinsics.checkNotNullParameter(newNets, "newNets");
                Intrinsics.checkNotNullParameter(oldNets, "oldNets");
                if (newComps.isEmpty()) {
                    newLayout = new DiagramLayout();
                } else {
                    Map newBoxes = new LinkedHashMap();
                    boolean needSeparate = false;

                    for (TopoComp comp : (List<TopoComp>) newComps) {
                        Integer compId = comp.id;
                        int id = comp.id;
                        // Existing boxes are copied into new objects, so the old layout is never
                        // mutated while the maps are being built. Only components without a box
                        // trigger overlap separation.
                        CompBox existingBox = (CompBox) oldLayout.compBoxes.get(compId);
                        if (existingBox != null) {
                            newBoxes.put(id, new CompBox(existingBox.compId, existingBox.x, existingBox.y, existingBox.w, existingBox.h, existingBox.rotation, existingBox.flipped, existingBox.vflipped));
                        } else {
                            needSeparate = true;
                            double boxH;
                            switch (comp.symbolType) {
                                case BELL:
                                    boxH = 80.0;
                                    break;
                                case SLIDING_RHEOSTAT:
                                    boxH = 72.0;
                                    break;
                                default:
                                    boxH = 36.0;
                                    break;
                            }
                            double boxW = 100.0;
                            CompBox newBox = new CompBox(id, comp.origX - boxW / (double) 2, comp.origY - boxH / (double) 2, boxW, boxH, 0, false, false);
                            SchematicLayout.snapBoxToGrid(newBox);
                            newBoxes.put(id, newBox);
                        }
                    }
                    if (needSeparate) {
                        SchematicLayout.separateOverlappingBoxes(newBoxes);
                    }

                    // Anchors are rebuilt for the new component list, because pins may have been
                    // added or removed.
                    Map anchors = SchematicLayout.buildTerminalAnchors(newComps);

                    // Match every new net to the old net sharing the most pins.
                    Map oldNetMap = new LinkedHashMap();
                    Map oldNetOverlap = new LinkedHashMap();
                    // Pins match on compId plus terminalLabel. Example: new pins {1:A, 2:B, 3:A}
                    // against old net 7 {1:A, 2:B} and old net 9 {3:A} score 2 and 1, so net 7
                    // wins. Ties keep the earlier old net. A new net with no shared pin gets no
                    // match and keeps its computed point. An old net goes to one new net only, the
                    // one sharing the most pins with it (ties keep the earlier new net); when a
                    // net splits, the other parts keep their computed points.
                    for (Net newNet : (List<Net>) newNets) {
                        // bestOverlap starts at 0 and grows only on a strictly larger count, so a
                        // match needs at least one shared pin, and on equal counts the old net met
                        // first is kept.
                        int bestOldId = -1;
                        int bestOverlap = 0;
                        for (Net oldNet : (List<Net>) oldNets) {
                            boolean found;
                            int matched = 0;
                            // Counts how many of the new net's pins also appear in the old net; a
                            // duplicated new pin is counted once per occurrence.
                            for (Pin np : (List<Pin>) newNet.pins) {
                                Iterator oldPinIter = oldNet.pins.iterator();
                                while (true) {
                                    if (!oldPinIter.hasNext()) {
                                        found = false;
                                        break;
                                    }
                                    Pin op = (Pin) oldPinIter.next();
                                    if (op.compId == np.compId && Intrinsics.areEqual(op.terminalLabel, np.terminalLabel)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    matched++;
                                }
                            }
                            if (matched > bestOverlap) {
                                bestOldId = oldNet.netId;
                                bestOverlap = matched;
                            }
                        }
                        // The claim is taken only when this new net shares more pins than the
                        // current holder of the old net. For bestOldId -1 the lookup is harmless,
                        // because the bestOldId >= 0 test rejects it.
                        Integer heldOverlap = (Integer) oldNetOverlap.get(bestOldId);
                        if (bestOldId >= 0 && (heldOverlap == null || bestOverlap > heldOverlap)) {
                            // Drops the previous new net's claim on this old net. That new net
                            // then keeps its freshly computed point; it does not fall back to its
                            // second-best old net.
                            oldNetMap.values().remove(bestOldId);
                            oldNetMap.put(newNet.netId, bestOldId);
                            oldNetOverlap.put(bestOldId, bestOverlap);
                        }
                    }

                    Map indexed = SchematicLayout.indexById(newComps);
                    // Node points are computed fresh. Matched nets then take the old coordinates
                    // and pinned flag, so a node the user dragged stays where it was.
                    Map nodePoints2 = SchematicLayout.computeNodePoints(newNets, indexed, newBoxes, anchors);
                    for (Map.Entry entry : (Set<Map.Entry>) oldNetMap.entrySet()) {
                        int newId = ((Number) entry.getKey()).intValue();
                        int oldId = ((Number) entry.getValue()).intValue();
                        NodePoint oldPt = (NodePoint) oldLayout.nodePoints.get(oldId);
                        NodePoint newPt = (NodePoint) nodePoints2.get(newId);
                        if (oldPt != null && newPt != null) {
                            newPt.x = oldPt.x;
                            newPt.y = oldPt.y;
                            newPt.pinned = oldPt.pinned;
                        }
                    }

                    // Builds the set of pin keys in the same "compId:label" form used by
                    // overrides. Only overrides whose pin still exists survive: removing component
                    // 4 drops the override under "4:A".
                    Set newPinKeys = new LinkedHashSet();
                    for (Net n : (List<Net>) newNets) {
                        for (Pin p : (List<Pin>) n.pins) {
                            newPinKeys.add(p.compId + ":" + p.terminalLabel);
                        }
                    }
                    Map filteredOverrides = new LinkedHashMap();
                    for (Map.Entry<String, WireOverride> entry : oldLayout.overrides.entrySet()) {
                        String key = (String) entry.getKey();
                        WireOverride ov = (WireOverride) entry.getValue();
                        if (newPinKeys.contains(key)) {
                            filteredOverrides.put(key, ov);
                        }
                    }

                    newLayout = new DiagramLayout(newBoxes, nodePoints2, anchors, filteredOverrides);
                }

                layout = newLayout;
                // The version bump makes computeWires reroute against the merged layout.
                layoutVersion++;
            }
            // Recorded on both the stale and non-stale paths, so the same input is not compared
            // again.
            appliedInputVersion = inputVersion;
        }
    }

    /**
     * Stores the new input and marks it with a new inputVersion. A message is kept only while no
     * layout exists. The layout is applied immediately only when the view has a size; otherwise
     * the next onDraw applies it.
     */
    public final void setCircuit(List comps, List nets, AnalysisMessage msg) {
        Intrinsics.checkNotNullParameter(comps, "comps");
        Intrinsics.checkNotNullParameter(nets, "nets");
        components = comps;
        this.nets = nets;
        if (layout == null) {
            pendingMessage = msg;
        }
        inputVersion++;
        if (getWidth() > 0 && getHeight() > 0) {
            rebuildLayout();
        }
        requestRedraw();
    }

    /**
     * Throttles invalidation to about one per 16 ms. If 16 ms or more have passed since the last
     * frame, it invalidates now. Otherwise it posts a WireRouteTask with mode 0 for the remaining
     * time: a call 10 ms after the last frame posts it 6 ms later. Each throttled call posts its
     * own task, and frameScheduled is cleared here only on the immediate path.
     */
    public final void requestRedraw() {
        frameScheduled = true;
        long elapsed = SystemClock.uptimeMillis() - lastFrameTime;
        if (elapsed >= 16L) {
            frameScheduled = false;
            lastFrameTime = SystemClock.uptimeMillis();
            invalidate();
        } else {
            handler.postDelayed(new WireRouteTask(this, 0), 16L - elapsed);
        }
    }

    /**
     * Returns an empty list when there is no layout. During an active drag it routes every frame
     * with the drag flag and does not store the result. Otherwise it reuses cachedWires until
     * layoutVersion changes.
     */
    public final List computeWires() {
        DiagramLayout l = layout;
        if (l == null) {
            return new ArrayList();
        }
        DragState ds = dragState;
        if (ds != null && ds.dragging) {
            List nts = shownNets;
            Map nodePoints = l.nodePoints;
            ArrayList forDrag = SchematicLayout.routeWires(nts, l.compBoxes, nodePoints, l.anchors, l.overrides, true);
            return forDrag;
        } else if (wiresVersion == layoutVersion) {
            return cachedWires;
        } else {
            List nts2 = shownNets;
            Map nodePoints2 = l.nodePoints;
            ArrayList w = SchematicLayout.routeWires(nts2, l.compBoxes, nodePoints2, l.anchors, l.overrides, false);
            cachedWires = w;
            wiresVersion = layoutVersion;
            return w;
        }
    }

    /**
     * Removes only the pending long-press callback; dragState itself is left in place.
     */
    public final void cancelPendingDrag() {
        DragState ds = dragState;
        if (ds == null) return;
        Runnable r = ds.longPressTask;
        if (r != null) {
            handler.removeCallbacks(r);
            ds.longPressTask = null;
        }
    }

    public final void syncPinPosition(WireOverride ov, String pinKey) {
        // The pin key starts with the component id; move the override's start to that pin's anchor.
        Intrinsics.checkNotNullParameter(pinKey, "pinKey");
        // "12:B" gives compId 12. A key with no colon, a leading colon or a non-numeric prefix
        // leaves compId at -1, and the override is left unchanged.
        int sep = pinKey.indexOf(':');
        int compId = -1;
        if (sep > 0) {
            String sub = pinKey.substring(0, sep);
            Intrinsics.checkNotNullExpressionValue(sub, "substring(...)");
            Integer parsed = StringsKt.toIntOrNull(sub);
            if (parsed != null) {
                compId = parsed.intValue();
            }
        }
        if (compId < 0) {
            return;
        }

        DiagramLayout l = layout;
        if (l == null) {
            return;
        }

        // The anchor is looked up by the full pin key, and the box by the parsed id. If either is
        // missing, the override start is not moved.
        TerminalAnchor anchor = (TerminalAnchor) l.anchors.get(pinKey);
        CompBox comp = (CompBox) l.compBoxes.get(compId);
        if (anchor == null || comp == null) {
            return;
        }

        NodePoint pos = SchematicLayout.anchorPoint(comp, anchor);
        ov.fromX = pos.x;
        ov.fromY = pos.y;
    }

    /**
     * Draw order: diagram size, layout rebuild, then the header. Next comes the dp-space diagram:
     * grid, symbols and labels, wires, control-point dots, junction dots, pinned-node rings and
     * drag highlights. Last come the pixel-space message and the intro overlay, so the overlay
     * covers everything.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);

        if (getWidth() == 0 || getHeight() == 0) return;

        // The diagram height excludes the header. Values are stored only when both are positive,
        // so a view shorter than the header keeps the previous area.
        double viewW = (double) getWidth() / density;
        double viewH = ((double) getHeight() - getHeaderHeight()) / density;
        if (viewW > 0.0 && viewH > 0.0) {
            viewWidth = viewW;
            viewHeight = viewH;
        }
        // Rebuilding here picks up any setCircuit calls made before the view had a size, and
        // refits after onSizeChanged cleared the layout.
        rebuildLayout();
        canvas.drawColor(Color.WHITE);

        float headerH = (float) getHeaderHeight();

        double sc = getScale();
        double unit = sc * density;
        // One unit is scale times density in pixels; with scale 1 and density 3 the 16-unit
        // padding is 48 px.
        double padD = 16 * unit;
        float pad = (float) padD;

        TextPaint tp = textPaint;
        tp.setTextSize((float) (18 * unit));
        tp.setFakeBoldText(true);
        tp.setColor(-13421773);
        tp.setTextAlign(Paint.Align.LEFT);
        // The text baseline is shifted by half of (ascent + descent) to centre the text
        // vertically. With ascent -40 and descent 10 the baseline is cy + 15.
        float cy = headerH / (float) 2;
        float fm1 = tp.ascent();
        float fm2 = tp.descent();
        canvas.drawText("电路原理图", pad, cy - (fm1 + fm2) / (float) 2, tp);

        float titleW = tp.measureText("电路原理图");

        tp.setFakeBoldText(false);
        tp.setTextSize((float) (11 * unit));
        tp.setColor(-693140);
        float fm3 = tp.ascent();
        float fm4 = tp.descent();
        // The hint starts 8 units after the end of the measured title.
        canvas.drawText("可拖拽元件、导线、蓝点来整理原理图", (float) (8 * unit + (titleW + pad)), cy - (fm3 + fm4) / (float) 2, tp);

        // The close circle has radius pad, and its centre sits two pads in from the right edge, so
        // the circle's right side is one pad from the edge.
        float btnCx = (float) (getWidth() - pad - padD);

        Paint sp = strokePaint;
        sp.setStyle(Paint.Style.STROKE);
        sp.setStrokeWidth(1.5f);
        sp.setColor(-6710887);
        sp.setPathEffect(null);

        canvas.drawCircle(btnCx, cy, pad, sp);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTextSize(pad);
        tp.setColor(-10066330);
        float fm5 = tp.ascent();
        float fm6 = tp.descent();
        canvas.drawText("✕", btnCx, cy - (fm5 + fm6) / (float) 2, tp);
        tp.setTextAlign(Paint.Align.LEFT);

        // The close button reacts to a slightly larger area than its circle.
        float hr = (float) (unit * 20);
        // The hit square reaches 20 units from the button centre, while the circle radius is 16
        // units.
        hitRect.set(btnCx - hr, cy - hr, btnCx + hr, hr + cy);

        sp.setColor(-1118482);
        sp.setStrokeWidth(1.0f);
        canvas.drawLine(0.0f, headerH, (float) getWidth(), headerH, sp);

        DiagramLayout l = layout;
        if (l != null) {
            DragState ds = dragState;
            boolean dragging = ds != null && ds.dragging;
            // After this translate and scale, every coordinate until the matching restore is in dp
            // diagram space, matching the touch conversion.
            canvas.save();
            canvas.translate(0.0f, (float) getHeaderHeight());
            canvas.scale((float) density, (float) density);

            // The grid is drawn only when no drag is active. Its 25-unit step matches the 25-unit
            // rounding applied when a control point or node is dropped.
            if (!dragging) {
                double gridStep = 25.0;
                sp.setColor(-1118482);
                sp.setStrokeWidth(0.5f);
                sp.setStyle(Paint.Style.STROKE);
                sp.setPathEffect(null);
                double gridW = viewWidth;
                double gridH = viewHeight;
                double gx = 0;
                while (gx <= gridW) {
                    canvas.drawLine((float) gx, 0.0f, (float) gx, (float) gridH, sp);
                    gx += gridStep;
                }
                double gy = 0;
                while (gy <= gridH) {
                    canvas.drawLine(0.0f, (float) gy, (float) gridW, (float) gy, sp);
                    gy += gridStep;
                }
            }

            DiagramLayout compLayout = layout;
            if (compLayout != null) {
                // Components come from the shown list; a component without a box is skipped.
                for (TopoComp comp : (List<TopoComp>) shownComponents) {
                    CompBox box = (CompBox) compLayout.compBoxes.get(comp.id);
                    if (box == null) continue;

                    double cx = box.w / (double) 2 + box.x;
                    double cyb = box.h / (double) 2 + box.y;

                    // For a 90-degree rotation, the length and thickness are swapped, because the
                    // symbol is drawn in the rotated frame. A 100x36 box draws as length 36,
                    // thickness 100.
                    boolean vertical = box.rotation == 90;
                    double renderW = vertical ? box.h : box.w;
                    double renderH = vertical ? box.w : box.h;

                    SymbolType type = comp.symbolType;
                    Boolean flipped = null;
                    // A double-throw switch is mirrored when its "id:B" anchor is on the box's TOP
                    // edge. Without that anchor, flipped stays null and the helper receives null.
                    if (type == SymbolType.DOUBLE_THROW_SWITCH) {
                        TerminalAnchor bAnchor = (TerminalAnchor) compLayout.anchors.get(CoordinateMapper.concatKey(new StringBuilder(), comp.id, ":B"));
                        if (bAnchor != null) {
                            EdgeSide bEdge = SchematicLayout.resolveEdgeSide(box, bAnchor);
                            flipped = bEdge == EdgeSide.TOP;
                        }
                    }

                    double renderH2 = renderH;
                    // A sliding rheostat is drawn 56 units tall, inside its 72-unit box.
                    if (type == SymbolType.SLIDING_RHEOSTAT) {
                        renderH2 = 56.0;
                    }

                    Intrinsics.checkNotNullParameter(type, "type");
                    float centerX = (float) cx;
                    // Translate, rotate and mirror are undone through restoreToCount in the
                    // finally block, so one symbol's transform cannot leak into the next, even if
                    // a drawing helper throws.
                    int saveCount = canvas.save();
                    canvas.translate(centerX, (float) cyb);
                    try {
                        // Rotation is applied before mirroring, so the flips act along the
                        // symbol's own axes.
                        if (box.rotation == 90) {
                            canvas.rotate(90.0f);
                        }
                        if (box.flipped) {
                            canvas.scale(-1.0f, 1.0f);
                        }
                        if (box.vflipped) {
                            canvas.scale(1.0f, -1.0f);
                        }
                        sp.setColor(-13421773);
                        sp.setStrokeWidth(1.5f);
                        sp.setStyle(Paint.Style.STROKE);
                        sp.setPathEffect(null);
                        Integer switchState = comp.switchState;
                        String letter = null;
                        // The cases are SymbolType ordinals, so they follow the enum's declaration
                        // order: reordering its constants changes which drawing each type gets.
                        // Cases 8 to 11 only choose a letter, and drawMeter draws it after the
                        // switch.
                        switch (type.ordinal()) {
                            case 4: {
                                // Leads run from each end of the render length to a body 60% long
                                // and 40% tall. With renderW 100 the body spans -30 to 30 and the
                                // leads start at -50 and 50.
                                double bodyW = renderW * 0.6;
                                float leftX = (float) (-bodyW / 2);
                                double bodyH = renderH2 * 0.4;
                                canvas.drawLine((float) (-renderW / 2), 0.0f, leftX, 0.0f, sp);
                                float rightX = (float) (bodyW / 2);
                                canvas.drawLine(rightX, 0.0f, (float) (renderW / 2), 0.0f, sp);
                                canvas.drawRect(leftX, (float) (-bodyH / 2), rightX, (float) (bodyH / 2), sp);
                                break;
                            }
                            case 5: {
                                Double ratio = comp.sliderPercent;
                                SchematicLayout.drawSlidingRheostat(canvas, sp, renderW, renderH2, ratio != null ? ratio : 0.5);
                                break;
                            }
                            case 0:
                                SchematicLayout.drawBattery(canvas, sp, renderW, renderH2);
                                break;
                            case 1:
                            case 3: {
                                // Contacts sit at plus and minus 15% of the length, each marked
                                // with a 2.5-unit dot, and the blade pivots on the left contact.
                                double contactLeft = -renderW * 0.15;
                                float leftX = (float) contactLeft;
                                double contactRight = renderW * 0.15;
                                canvas.drawLine((float) (-renderW / 2), 0.0f, leftX, 0.0f, sp);
                                float rightX = (float) contactRight;
                                canvas.drawLine(rightX, 0.0f, (float) (renderW / 2), 0.0f, sp);
                                SchematicLayout.fillCircle(canvas, sp, contactLeft, 0.0, 2.5);
                                SchematicLayout.fillCircle(canvas, sp, contactRight, 0.0, 2.5);
                                Path blade = new Path();
                                blade.moveTo(leftX, 0.0f);
                                // State 1 means closed; otherwise the blade is drawn raised.
                                if (switchState != null && switchState.intValue() == 1) {
                                    blade.lineTo(rightX, 0.0f);
                                } else {
                                    // An open blade ends 40% of the height toward negative y; with
                                    // height 36 that is -14.4.
                                    blade.lineTo(rightX, (float) (-renderH2 * 0.4));
                                }
                                canvas.drawPath(blade, sp);
                                break;
                            }
                            case 2:
                                SchematicLayout.drawDoubleThrowSwitch(canvas, sp, renderW, renderH2, switchState, flipped);
                                break;
                            case 8:
                                letter = "A";
                                break;
                            case 9:
                                letter = "V";
                                break;
                            case 10:
                                letter = "G";
                                break;
                            case 11:
                                letter = "M";
                                break;
                            case 12: {
                                // Ring radius is the smaller of 30% of the length and 42% of the
                                // height: 100x36 gives min(30, 15.12) = 15.12. The cross uses
                                // 0.707 of the radius, which puts its ends on the ring's 45-degree
                                // diagonals.
                                double radius = Math.min(renderW * 0.3, renderH2 * 0.42);
                                canvas.drawLine((float) (-renderW / 2), 0.0f, (float) -radius, 0.0f, sp);
                                float ringR = (float) radius;
                                canvas.drawLine(ringR, 0.0f, (float) (renderW / 2), 0.0f, sp);
                                canvas.drawCircle(0.0f, 0.0f, ringR, sp);
                                double cross = radius * 0.707;
                                Path crossPath = new Path();
                                float lo = (float) -cross;
                                crossPath.moveTo(lo, lo);
                                float hi = (float) cross;
                                crossPath.lineTo(hi, hi);
                                crossPath.moveTo(hi, lo);
                                crossPath.lineTo(lo, hi);
                                canvas.drawPath(crossPath, sp);
                                break;
                            }
                            case 13: {
                                // Posts at plus and minus 10% of the length rise to a bar at -15%
                                // of the height. A half circle of radius min(28% of length, 28% of
                                // height) sits on that bar: 100x36 gives radius 10.08.
                                double radius = Math.min(renderW * 0.28, 0.28 * renderH2);
                                double halfGap = renderW * 0.1;
                                double top = -(renderH2 * 0.15);
                                float leftX = (float) -halfGap;
                                canvas.drawLine((float) (-renderW / 2), 0.0f, leftX, 0.0f, sp);
                                float rightX = (float) halfGap;
                                canvas.drawLine(rightX, 0.0f, (float) (renderW / 2), 0.0f, sp);
                                float topY = (float) top;
                                canvas.drawLine(leftX, 0.0f, leftX, topY, sp);
                                canvas.drawLine(rightX, 0.0f, rightX, topY, sp);
                                float arcL = (float) -radius;
                                float arcR = (float) radius;
                                canvas.drawLine(arcL, topY, arcR, topY, sp);
                                canvas.drawArc(new RectF(arcL, (float) (top - radius), arcR, (float) (top + radius)), 180.0f, 180.0f, false, sp);
                                break;
                            }
                            // Both relay cases share one helper and differ only in its final flag.
                            case 6:
                                SchematicLayout.drawRelay(canvas, sp, renderW, renderH2, switchState, false);
                                break;
                            case 7:
                                SchematicLayout.drawRelay(canvas, sp, renderW, renderH2, switchState, true);
                                break;
                            // Any other ordinal is drawn as a body half the length and 60% of the
                            // height, with a "?" in it.
                            default: {
                                double bodyW = renderW * 0.5;
                                double bodyH = renderH2 * 0.6;
                                float leftX = (float) (-bodyW / 2);
                                canvas.drawLine((float) (-renderW / 2), 0.0f, leftX, 0.0f, sp);
                                float rightX = (float) (bodyW / 2);
                                canvas.drawLine(rightX, 0.0f, (float) (renderW / 2), 0.0f, sp);
                                canvas.drawRect(leftX, (float) (-bodyH / 2), rightX, (float) (bodyH / 2), sp);
                                SchematicLayout.drawCenteredText(0.0, Math.rint(renderH2 * 0.3), canvas, sp, "?");
                                break;
                            }
                        }
                        if (letter != null) {
                            SchematicLayout.drawMeter(renderW, renderH2, canvas, sp, letter);
                        }
                    } finally {
                        canvas.restoreToCount(saveCount);
                    }

                    // The label size is 11 times the scale. It is in dp because the canvas is
                    // already scaled by density.
                    double labelFs = sc * 11.0;
                    tp.setColor(-13421773);
                    tp.setTextSize((float) labelFs);
                    tp.setTextAlign(Paint.Align.CENTER);

                    String label = comp.name;
                    // A name of more than 10 characters becomes its first 9 plus an ellipsis.
                    // "ABCDEFGHIJK" shows as "ABCDEFGHI…".
                    if (label.length() > 10) {
                        String tmp = label.substring(0, 9);
                        Intrinsics.checkNotNullExpressionValue(tmp, "substring(...)");
                        label = tmp + "…";
                    }
                    // The label sits 4 units below the box's on-screen half-height, which is w
                    // when the box is rotated. Subtracting ascent puts the top of the text at that
                    // line.
                    double labelY = cyb + ((vertical ? box.w / (double) 2 : box.h / (double) 2) + 4);
                    canvas.drawText(label, centerX, (float) (labelY - tp.ascent()), tp);
                    tp.setTextAlign(Paint.Align.LEFT);
                }
            }

            List wires = computeWires();
            Intrinsics.checkNotNullParameter(wires, "wires");

            canvas.save();
            sp.setColor(-15374912);
            sp.setStrokeWidth(1.5f);
            sp.setStyle(Paint.Style.STROKE);
            sp.setPathEffect(null);

            Path path = new Path();
            // Each wire starts at its from point and continues with one cubic per segment; the
            // single Path is reset and reused.
            for (CurveWire wire : (List<CurveWire>) wires) {
                path.reset();
                path.moveTo((float) wire.fromX, (float) wire.fromY);

                for (WireSegment seg : (List<WireSegment>) wire.segments) {
                    path.cubicTo((float) seg.cp1X, (float) seg.cp1Y, (float) seg.cp2X, (float) seg.cp2Y, (float) seg.toX, (float) seg.toY);
                }
                canvas.drawPath(path, sp);
            }
            canvas.restore();

            sp.setColor(-15374912);
            sp.setStyle(Paint.Style.FILL);
            // Dots mark the ends of every segment but the last. These are the interior control
            // points, and touch-down tests them first. A wire needs at least two segments to have
            // any.
            for (CurveWire wire : (List<CurveWire>) wires) {
                if (wire.segments.size() < 2) continue;

                List segs = wire.segments;

                int i = 0;
                for (int last = segs.size() - 1; i < last; ++i) {
                    canvas.drawCircle((float) ((WireSegment) segs.get(i)).toX, (float) ((WireSegment) segs.get(i)).toY, 4.0f, sp);
                }
            }

            List nts = shownNets;
            Map nodePoints = l.nodePoints;
            Intrinsics.checkNotNullParameter(nts, "nets");
            Intrinsics.checkNotNullParameter(nodePoints, "nodePoints");

            sp.setColor(-15374912);
            sp.setStyle(Paint.Style.FILL);
            for (Net n : (List<Net>) nts) {
                // Only nets with three or more pins get a junction dot at their node point.
                if (n.pins.size() < 3) continue;

                NodePoint pt = (NodePoint) nodePoints.get(n.netId);
                if (pt == null) continue;
                canvas.drawCircle((float) pt.x, (float) pt.y, 4.0f, sp);
            }

            DiagramLayout pinLayout = layout;
            if (pinLayout != null) {
                // Nodes the user has dragged (pinned) get a ring of radius 7 around them.
                for (NodePoint pt : (Collection<NodePoint>) pinLayout.nodePoints.values()) {
                    if (!pt.pinned) continue;

                    sp.setStyle(Paint.Style.STROKE);
                    sp.setColor(-11751600);
                    sp.setStrokeWidth(1.5f);
                    sp.setPathEffect(null);
                    canvas.drawCircle((float) pt.x, (float) pt.y, 7.0f, sp);
                }
            }

            DiagramLayout dragLayout = layout;
            DragState dragState2 = dragState;
            if (dragLayout != null && dragState2 != null) {
                Map ovMap = dragLayout.overrides;
                String pk = dragState2.pinKey;
                DragTarget tt = dragState2.target;
                boolean dragging2 = dragState2.dragging;

                if (dragging2) {
                    switch (tt) {
                        case COMP:
                            // The dragged component gets a dashed outline 2 units outside its box.
                            CompBox db = (CompBox) dragLayout.compBoxes.get(dragState2.compId);
                            if (db != null) {
                                sp.setStyle(Paint.Style.STROKE);
                                sp.setColor(-11751600);
                                sp.setStrokeWidth(1.0f);
                                sp.setPathEffect(new DashPathEffect(new float[]{4.0f, 4.0f}, 0.0f));
                                canvas.drawRect((float) (db.x - 2), (float) (db.y - 2), (float) (db.x + db.w + 2), (float) (db.y + db.h + 2), sp);
                                sp.setPathEffect(null);
                            }
                            break;
                        case WIRE:
                            NodePoint dp = (NodePoint) dragLayout.nodePoints.get(dragState2.netId);
                            if (dp != null) {
                                sp.setStyle(Paint.Style.FILL);
                                sp.setColor(1296871248);
                                canvas.drawCircle((float) dp.x, (float) dp.y, 12.0f, sp);
                                sp.setStyle(Paint.Style.STROKE);
                                sp.setColor(-11751600);
                                sp.setStrokeWidth(1.5f);
                                canvas.drawCircle((float) dp.x, (float) dp.y, 12.0f, sp);
                            }
                            break;
                        case CTRLPT:
                            WireOverride ov = (WireOverride) ovMap.get(pk);
                            if (ov != null) {
                                List segs = ov.segments;

                                // The segment index is checked against the override's current size
                                // before it is used.
                                if (dragState2.segmentIndex < segs.size()) {
                                    WireSegment seg = (WireSegment) segs.get(dragState2.segmentIndex);
                                    sp.setStyle(Paint.Style.FILL);
                                    sp.setColor(1296871248);
                                    canvas.drawCircle((float) seg.toX, (float) seg.toY, 12.0f, sp);
                                    sp.setStyle(Paint.Style.STROKE);
                                    sp.setColor(-11751600);
                                    sp.setStrokeWidth(1.5f);
                                    canvas.drawCircle((float) seg.toX, (float) seg.toY, 12.0f, sp);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // A grabbed control point that has not moved yet (its long-press is still pending)
                // gets a dashed ring of radius 10.
                if (tt == DragTarget.CTRLPT && !dragState2.dragging) {
                    WireOverride ov = (WireOverride) ovMap.get(pk);
                    if (ov != null) {
                        List segs = ov.segments;

                        if (dragState2.segmentIndex < segs.size()) {
                            WireSegment seg = (WireSegment) segs.get(dragState2.segmentIndex);
                            sp.setStyle(Paint.Style.STROKE);
                            sp.setColor(-26624);
                            sp.setStrokeWidth(2.0f);
                            sp.setPathEffect(new DashPathEffect(new float[]{3.0f, 3.0f}, 0.0f));
                            canvas.drawCircle((float) seg.toX, (float) seg.toY, 10.0f, sp);
                            sp.setPathEffect(null);
                        }
                    }
                }
            }

            canvas.restore();
        }

        // The message is drawn in pixels, centred 16 units above the bottom edge. Errors and
        // warnings use size 30 and other levels 22, both multiplied by the scale and density, and
        // the colour is chosen by level.
        AnalysisMessage msg = message;
        if (msg != null && msg.text.length() != 0) {
            boolean isError = msg.level == MessageLevel.ERROR;
            boolean isWarn = msg.level == MessageLevel.WARN;
            double msgFs = isError || isWarn ? 30.0 : 22.0;
            double fs = msgFs * sc * density;
            double msgY = 16.0 * sc * density;

            int color = isError ? -693140 : (isWarn ? -1662404 : -10066330);
            tp.setColor(color);
            tp.setTextSize((float) fs);
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(msg.text, (float) getWidth() / (float) 2, (float) ((double) getHeight() - msgY), tp);
            tp.setTextAlign(Paint.Align.LEFT);
        }

        // The overlay box is 80% of the view width, with 24 units of padding, and is centred both
        // ways. Text wraps to the box width minus both paddings, and drawing is skipped if that
        // width is not positive.
        if (showIntro) {
            float vw = (float) getWidth();
            float vh = (float) getHeight();
            if (!(vw <= 0.0f) && !(vh <= 0.0f)) {
                double ds = sc * density;
                float boxW = 0.8f * vw;
                float boxPad = (float) (24 * ds);
                float boxPad2 = (float) 2 * boxPad;
                int maxTextW = (int) (boxW - boxPad2);
                if (maxTextW > 0) {
                    TextPaint introTp = tp;
                    introTp.setColor(Color.WHITE);
                    introTp.setTextSize((float) (20 * ds));
                    // Uses the first 55 characters of the string. The extra spacing is 28 units
                    // minus the font's own spacing, so successive lines are 28 units apart.
                    StaticLayout sl = StaticLayout.Builder.obtain("按下导线时，会在按压点添加控制点并可直接拖动，长按控制点1秒可将其删除，调节元件和导线可整理成标准电路原理图。", 0, 55, introTp, maxTextW).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing((float) (28 * ds) - introTp.getFontSpacing(), 1.0f).build();
                    Intrinsics.checkNotNullExpressionValue(sl, "build(...)");
                    float textH = sl.getHeight();
                    float boxH = textH + boxPad2;
                    float boxX = (vw - boxW) / (float) 2;
                    float boxY = (vh - boxH) / (float) 2;
                    Paint bgPaint = strokePaint;
                    bgPaint.setStyle(Paint.Style.FILL);
                    // The same stroke Paint is switched to fill here for the rounded background,
                    // which has a 16-unit corner radius.
                    bgPaint.setColor(-1090519040);
                    bgPaint.setPathEffect(null);
                    canvas.drawRoundRect(boxX, boxY, boxX + boxW, boxY + boxH, (float) (16 * ds), (float) (16 * ds), bgPaint);
                    canvas.save();
                    canvas.translate(boxX + boxPad, boxY + boxPad);
                    sl.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Action codes are MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel. Moves, then cancel,
     * then up are handled inside the first branch, and touch-down falls through to the code after
     * it. Any other action returns false.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "event");
        int action = ev.getActionMasked();
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    // Pointer pixels are converted to diagram dp exactly as onDraw transforms the
                    // canvas.
                    double xPos = (double) ev.getX() / density;
                    double yPos = ((double) ev.getY() - getHeaderHeight()) / density;
                    DiagramLayout curLayout = layout;
                    if (curLayout != null) {
                        DragState ds = dragState;
                        if (ds != null) {
                            double dx = xPos - ds.startX;
                            double dy = yPos - ds.startY;
                            // A drag starts only after the pointer has moved at least 2 dp from
                            // the press; smaller moves are swallowed, so a tap still counts as a
                            // click. Crossing the threshold cancels the pending long-press.
                            if (!ds.dragging) {
                                double dist = Math.sqrt(dx * dx + dy * dy);

                                if (dist < 2.0) {
                                    return true;
                                }
                                cancelPendingDrag();
                                ds.dragging = true;
                            }
                            Map nodePointMap = curLayout.nodePoints;
                            Map ovMap = curLayout.overrides;
                            DragTarget target = ds.target;
                            // The control point is set to its start position plus the total
                            // pointer offset, not moved by per-event deltas. The override's start
                            // is then re-synced to its pin, and every segment is re-smoothed from
                            // that start.
                            if (target == DragTarget.CTRLPT) {
                                int idx = ds.segmentIndex;

                                String pk = ds.pinKey;
                                WireOverride ov = (WireOverride) ovMap.get(pk);
                                if (ov != null) {
                                    List segs = ov.segments;

                                    if (idx < segs.size()) {
                                        WireSegment seg = (WireSegment) segs.get(idx);
                                        seg.toX = ds.ctrlStartX + dx;
                                        seg.toY = ds.ctrlStartY + dy;
                                        syncPinPosition(ov, pk);

                                        WireRouting.smoothSegments(segs, 0, segs.size(), ov.fromX, ov.fromY);
                                    }
                                }
                            } else if (target == DragTarget.WIRE) {

                                // The node follows the pointer and becomes pinned at once, so
                                // later recomputations keep it.
                                NodePoint ref = (NodePoint) nodePointMap.get(ds.netId);
                                if (ref == null) {
                                    return true;
                                }
                                ref.x = ds.nodeStartX + dx;
                                ref.y = ds.nodeStartY + dy;
                                ref.pinned = true;
                            } else {
                                // Only the box moves while dragging; node points and orientation
                                // are recomputed on release.
                                CompBox comp = (CompBox) curLayout.compBoxes.get(ds.compId);
                                if (comp == null) {
                                    return true;
                                }
                                comp.x = ds.compStartX + dx;
                                comp.y = ds.compStartY + dy;
                            }
                            requestRedraw();
                        }
                    }
                    return true;
                } else if (action != 3) {
                    return false;
                }
                // Cancel drops the drag without snapping or re-layout. Bumping layoutVersion makes
                // the next computeWires reroute against whatever positions the drag left.
                cancelPendingDrag();
                dragState = null;
                layoutVersion++;
                requestRedraw();
                return true;
            }
            DragState ds = dragState;
            if (ds != null) {
                cancelPendingDrag();
                // A press that never passed the move threshold counts as a tap: the drag state is
                // cleared and performClick runs.
                if (!ds.dragging) {
                    dragState = null;
                    performClick();
                    requestRedraw();
                } else {
                    DiagramLayout l = layout;
                    if (l != null) {
                        Map compBoxMap = l.compBoxes;
                        Map anchorMap = l.anchors;
                        DragTarget target = ds.target;
                        if (target == DragTarget.CTRLPT) {
                            int idx2 = ds.segmentIndex;
                            String pk2 = ds.pinKey;
                            WireOverride ov = (WireOverride) l.overrides.get(pk2);
                            if (ov != null) {
                                List segs2 = ov.segments;

                                if (idx2 < segs2.size()) {
                                    WireSegment seg2 = (WireSegment) segs2.get(idx2);
                                    // The dropped control point is rounded to the 25-unit grid:
                                    // 137.4 / 25 = 5.50 rounds to 5, giving 125, and 138 / 25 =
                                    // 5.52 rounds to 6, giving 150. Components are then snapped
                                    // against the current node points.
                                    seg2.toX = Math.rint(seg2.toX / 25.0) * 25.0;
                                    seg2.toY = Math.rint(seg2.toY / 25.0) * 25.0;
                                    syncPinPosition(ov, pk2);
                                    WireRouting.smoothSegments(segs2, 0, segs2.size(), ov.fromX, ov.fromY);
                                }
                            }
                            SchematicLayout.snapComponents(shownComponents, shownNets, compBoxMap, l.nodePoints, anchorMap);
                        } else if (target == DragTarget.WIRE) {
                            NodePoint wp = (NodePoint) l.nodePoints.get(ds.netId);
                            if (wp != null) {
                                // The node is clamped to the diagram area and then rounded to the
                                // grid. A node at (212, -8) ends at (200, 0).
                                wp.x = Math.max(0.0, Math.min(wp.x, viewWidth));
                                wp.y = Math.max(0.0, Math.min(wp.y, viewHeight));
                                wp.x = Math.rint(wp.x / 25.0) * 25.0;
                                wp.y = Math.rint(wp.y / 25.0) * 25.0;
                                wp.pinned = true;
                            }
                            SchematicLayout.snapComponents(shownComponents, shownNets, compBoxMap, l.nodePoints, anchorMap);
                        } else {
                            CompBox comp2 = (CompBox) compBoxMap.get(ds.compId);
                            if (comp2 != null) {
                                // The box is clamped so it lies fully inside the diagram area,
                                // then grid-snapped.
                                comp2.x = Math.max(0.0, Math.min(comp2.x, viewWidth - comp2.w));
                                comp2.y = Math.max(0.0, Math.min(comp2.y, viewHeight - comp2.h));
                                SchematicLayout.snapBoxToGrid(comp2);
                            }
                            List comps = shownComponents;
                            List nts = shownNets;

                            Intrinsics.checkNotNullParameter(comps, "comps");
                            Intrinsics.checkNotNullParameter(nts, "nets");
                            Map oldPt = l.nodePoints;
                            Map indexed = SchematicLayout.indexById(comps);
                            // After a component drop, the fresh-build sequence runs again:
                            // separate, compute node points, orient, align, snap, separate,
                            // recompute. computeNodePoints returns new point objects, so pinned
                            // coordinates from before the drop are copied back after each
                            // computation.
                            SchematicLayout.separateOverlappingBoxes(compBoxMap);

                            // Recompute node points but keep the ones the user pinned.
                            Map newPt = SchematicLayout.computeNodePoints(nts, indexed, compBoxMap, anchorMap);
                            for (Map.Entry oEntry : (Set<Map.Entry>) oldPt.entrySet()) {
                                int oid = ((Number) oEntry.getKey()).intValue();
                                NodePoint oPp = (NodePoint) oEntry.getValue();
                                if (oPp.pinned) {
                                    NodePoint np2 = (NodePoint) newPt.get(oid);
                                    if (np2 != null) {
                                        np2.x = oPp.x;
                                        np2.y = oPp.y;
                                        np2.pinned = true;
                                    }
                                }
                            }

                            SchematicLayout.orientComponents(comps, compBoxMap, newPt, anchorMap);
                            SchematicLayout.alignDoubleThrowSwitchAnchors(comps, compBoxMap, newPt, anchorMap);
                            SchematicLayout.snapComponents(comps, nts, compBoxMap, newPt, anchorMap);
                            SchematicLayout.separateOverlappingBoxes(compBoxMap);
                            Map fixed = SchematicLayout.computeNodePoints(nts, indexed, compBoxMap, anchorMap);
                            for (Map.Entry oEntry2 : (Set<Map.Entry>) oldPt.entrySet()) {
                                int oid2 = ((Number) oEntry2.getKey()).intValue();
                                NodePoint oPp2 = (NodePoint) oEntry2.getValue();
                                if (oPp2.pinned) {
                                    NodePoint np3 = (NodePoint) fixed.get(oid2);
                                    if (np3 != null) {
                                        np3.x = oPp2.x;
                                        np3.y = oPp2.y;
                                        np3.pinned = true;
                                    }
                                }
                            }
                            // The recomputed node map replaces the layout's map; anything holding
                            // the old map keeps stale points.
                            l.nodePoints = fixed;
                        }
                    }
                    // Clearing the drag and bumping the version makes the next frame reroute from
                    // the cache-free path back to a fresh cached route.
                    dragState = null;
                    layoutVersion++;
                    requestRedraw();
                }
            }
            return true;
        }

        // Touch-down coordinates stay in pixels here, because the overlay and close-button checks
        // use pixel space.
        double tx = ev.getX();
        double ty = ev.getY();

        // While the intro shows, the first press only dismisses it; nothing underneath is hit.
        if (showIntro) {
            showIntro = false;
            requestRedraw();
            return true;
        }

        if (hitRect.contains((float) tx, (float) ty)) {
            Function0<Unit> cb = onCloseClicked;
            if (cb != null) {
                cb.invoke();
            }

            return true;
        }

        double lx = tx / density;
        double ly = (ty - getHeaderHeight()) / density;

        // Rebuilding first makes the hit tests run against the current input.
        rebuildLayout();
        DiagramLayout l = layout;
        if (l == null) {
            return true;
        }

        Map posMap = l.nodePoints;
        Map compBoxMap = l.compBoxes;
        double hitR = hitRadius;
        double hitR2 = hitR * hitR;

        // Wires are routed fresh, without the drag flag, instead of read from the cache.
        List wires = SchematicLayout.routeWires(shownNets, compBoxMap, posMap, l.anchors, l.overrides, false);

        ControlPointHit cpHit = null;
        double cpBest = hitR2;

        // The first pass finds the nearest interior control point within the touch radius across
        // all wires. Each closer one replaces the previous candidate, so equal distances keep the
        // earlier wire.
        for (int wi = 0; wi < wires.size(); ++wi) {
            CurveWire w = (CurveWire) wires.get(wi);
            if (w.segments.size() < 2) continue;

            List segs = w.segments;

            int si = 0;
            for (int last = segs.size() - 1; si < last; ++si) {
                double ddx = lx - ((WireSegment) segs.get(si)).toX;
                double ddy = ly - ((WireSegment) segs.get(si)).toY;
                double dd = ddx * ddx + ddy * ddy;
                if (dd < cpBest) {
                    cpBest = dd;
                    cpHit = new ControlPointHit(w.pinKey, w.netId, si, wi);
                }
            }
        }
        if (cpHit != null) {
            CurveWire w = (CurveWire) wires.get(cpHit.wireIdx);
            WireSegment seg = (WireSegment) w.segments.get(cpHit.segmentIdx);

            // The first control point is skipped when it lies within 1 dp of the wire's start on
            // both axes. The press then falls through to the wire test.
            if (cpHit.segmentIdx != 0 || !(Math.abs(seg.toX - w.fromX) < 1.0) || !(Math.abs(seg.toY - w.fromY) < 1.0)) {
                NodePoint np = (NodePoint) posMap.get(cpHit.netId);
                if (np != null) {
                    // A CTRLPT drag records the press position, the net's node position and the
                    // control point's start position; the component fields are unused.
                    dragState = new DragState(DragTarget.CTRLPT, -1, cpHit.netId, cpHit.pinKey, cpHit.segmentIdx, lx, ly, 0.0, 0.0, np.x, np.y, seg.toX, seg.toY);
                    // Holding a control point for a second triggers the long-press task.
                    WireRouteTask longPress = new WireRouteTask(this, 1);
                    dragState.longPressTask = longPress;
                    // The long-press fires after 1000 ms unless a move past the threshold, a
                    // release, a cancel or a detach removes it first.
                    handler.postDelayed(longPress, 1000L);
                    requestRedraw();
                    return true;
                }
            }
        }

        WireHitResult hit = null;
        double hitBest = hitR2;
        // The second pass finds the nearest wire segment. The running best is passed as the
        // distance limit, and outT receives the curve parameter of the closest point.
        for (int wi = 0; wi < wires.size(); ++wi) {
            CurveWire w2 = (CurveWire) wires.get(wi);
            double prevX = w2.fromX;
            double prevY = w2.fromY;
            for (int si2 = 0; si2 < w2.segments.size(); ++si2) {
                WireSegment seg2 = (WireSegment) w2.segments.get(si2);
                double[] outT = new double[]{0.0};
                double d = WireRouting.distanceSquaredToCubic(prevX, prevY, seg2, lx, ly, hitR2, outT);
                if (d < hitBest) {
                    hitBest = d;
                    hit = new WireHitResult(w2.pinKey, w2.netId, si2, outT[0], wi);
                }
                prevX = seg2.toX;
                prevY = seg2.toY;
            }
        }

        // A wire hit first tries to add a control point at the press. If any check in the block
        // breaks out, the net's node is dragged instead.
        if (hit != null) {
            int hitNet = hit.netId;
            NodePoint np2 = (NodePoint) posMap.get(hitNet);
            if (np2 != null) {
                DiagramLayout ovLayout = layout;
                // Try to insert a new control point on the touched wire; any bail-out drags the net node instead.
                insert:
                {
                    if (ovLayout == null) {
                        break insert;
                    }
                    double ddx = lx - np2.x;
                    double ddy = ly - np2.y;
                    double dd = ddx * ddx + ddy * ddy;
                    // A press within the touch radius of the net's node drags the node.
                    if (dd <= hitR2) {
                        break insert;
                    }
                    // If any sampled point of another net's wire is within the radius, the press
                    // is treated as ambiguous, and the node is dragged.
                    for (CurveWire w2x : (List<CurveWire>) wires) {
                        if (w2x.netId != hitNet) {
                            for (Point2D pt : (Iterable<Point2D>) WireRouting.sampleWire(w2x)) {
                                double ddx2 = lx - pt.pointX;
                                double ddy2 = ly - pt.pointY;

                                if (ddx2 * ddx2 + ddy2 * ddy2 <= hitR2) {
                                    break insert;
                                }
                            }
                        }
                    }

                    String pk = hit.pinKey;

                    Intrinsics.checkNotNullParameter(pk, "pinKey");
                    CurveWire ep = null;
                    // The first wire carrying the hit pin key is used; a press within the radius
                    // of that wire's start (its pin end) drags the node instead.
                    for (CurveWire w3 : (List<CurveWire>) wires) {
                        if (Intrinsics.areEqual(w3.pinKey, pk)) {
                            ep = w3;
                            break;
                        }
                    }
                    if (ep == null) {
                        break insert;
                    }
                    double epd = (lx - ep.fromX) * (lx - ep.fromX) + (ly - ep.fromY) * (ly - ep.fromY);
                    if (epd <= hitR2) {
                        break insert;
                    }
                    double[] bl = new double[]{0.0};
                    double bDist = hitR2;
                    int bSegIdx = -1;
                    double pX = ep.fromX;
                    double pY = ep.fromY;
                    // The closest segment is searched again on this wire alone, and its curve
                    // parameter is kept in bl[0].
                    for (int si3 = 0; si3 < ep.segments.size(); ++si3) {
                        WireSegment se = (WireSegment) ep.segments.get(si3);
                        double[] tb = new double[]{0.0};
                        double d2 = WireRouting.distanceSquaredToCubic(pX, pY, se, lx, ly, bDist, tb);
                        if (d2 < bDist) {
                            bDist = d2;
                            bSegIdx = si3;
                            bl[0] = tb[0];
                        }
                        pX = se.toX;
                        pY = se.toY;
                    }
                    List origSegs = ep.segments;
                    List<WireSegment> segsX = origSegs;
                    if (bSegIdx >= 0 && bSegIdx < origSegs.size()) {
                        // Split the touched cubic at t (de Casteljau).
                        WireSegment bSeg = (WireSegment) origSegs.get(bSegIdx);
                        // Walks to the end of the segment just before the one being split; that is
                        // where the split segment starts.
                        pX = ep.fromX;
                        pY = ep.fromY;
                        for (int si5 = 0; si5 < bSegIdx; ++si5) {
                            pX = ((WireSegment) origSegs.get(si5)).toX;
                            pY = ((WireSegment) origSegs.get(si5)).toY;
                        }
                        double p1X = bSeg.cp1X;
                        double p1Y = bSeg.cp1Y;
                        double p2X = bSeg.cp2X;
                        double p2Y = bSeg.cp2Y;
                        double p3X = bSeg.toX;
                        double p3Y = bSeg.toY;

                        // At t = 0.5, a straight cubic from (0,0) with control points (10,0) and
                        // (20,0) to (30,0) gives q points at 5, 15 and 25, r points at 10 and 20,
                        // and split point s = (15,0).
                        double q1X = CoordinateMapper.mapLinear(p1X, pX, bl[0], pX);
                        double q1Y = CoordinateMapper.mapLinear(p1Y, pY, bl[0], pY);
                        double q2X = CoordinateMapper.mapLinear(p2X, p1X, bl[0], p1X);
                        double q2Y = CoordinateMapper.mapLinear(p2Y, p1Y, bl[0], p1Y);
                        double q3X = CoordinateMapper.mapLinear(p3X, p2X, bl[0], p2X);
                        double q3Y = CoordinateMapper.mapLinear(p3Y, p2Y, bl[0], p2Y);
                        double r1X = CoordinateMapper.mapLinear(q2X, q1X, bl[0], q1X);
                        double r1Y = CoordinateMapper.mapLinear(q2Y, q1Y, bl[0], q1Y);
                        double r2X = CoordinateMapper.mapLinear(q3X, q2X, bl[0], q2X);
                        double r2Y = CoordinateMapper.mapLinear(q3Y, q2Y, bl[0], q2Y);
                        double sX = CoordinateMapper.mapLinear(r2X, r1X, bl[0], r1X);
                        double sY = CoordinateMapper.mapLinear(r2Y, r1Y, bl[0], r1Y);
                        // The first half ends at the split point, so that point becomes a new
                        // interior control point. The second half keeps the original end.
                        WireSegment sl1 = new WireSegment(q1X, q1Y, r1X, r1Y, sX, sY);
                        WireSegment sl2 = new WireSegment(r2X, r2Y, q3X, q3Y, p3X, p3Y);

                        ArrayList newSegs = new ArrayList();
                        for (int si6 = 0; si6 < bSegIdx; ++si6) {
                            newSegs.add(origSegs.get(si6));
                        }
                        newSegs.add(sl1);
                        newSegs.add(sl2);
                        for (int si7 = bSegIdx + 1; si7 < origSegs.size(); ++si7) {
                            newSegs.add(origSegs.get(si7));
                        }
                        segsX = newSegs;
                    }

                    // If no segment was close enough to split, the list did not grow, and the
                    // press drags the node.
                    if (segsX.size() <= origSegs.size()) {
                        break insert;
                    }
                    int last = segsX.size() - 1;
                    int bestIdx = -1;
                    double bestD2 = hitR2;
                    // Picks the interior segment end nearest the press within the radius; this is
                    // normally the split point just added.
                    for (int si8 = 0; si8 < last; ++si8) {
                        WireSegment ss = (WireSegment) segsX.get(si8);
                        double ddxI = ss.toX - lx;
                        double ddyI = ss.toY - ly;
                        double distI = ddxI * ddxI + ddyI * ddyI;
                        if (distI < bestD2) {
                            bestD2 = distI;
                            bestIdx = si8;
                        }
                    }
                    if (bestIdx < 0) {
                        break insert;
                    }
                    // The new segment list is stored as this pin's override, which replaces the
                    // routed wire from then on. The drag begins in the not-yet-dragging state and
                    // schedules no long-press.
                    WireOverride newOv = new WireOverride(ep.fromX, ep.fromY, segsX);
                    ovLayout.overrides.put(pk, newOv);
                    WireSegment ctrl = (WireSegment) segsX.get(bestIdx);
                    dragState = new DragState(DragTarget.CTRLPT, -1, hit.netId, hit.pinKey, bestIdx, lx, ly, 0.0, 0.0, np2.x, np2.y, ctrl.toX, ctrl.toY);
                    layoutVersion++;
                    requestRedraw();
                    return true;
                }
                // Fallback WIRE drag on the net's node, starting from its current position.
                dragState = new DragState(DragTarget.WIRE, -1, hit.netId, hit.pinKey, hit.segmentIdx, lx, ly, 0.0, 0.0, np2.x, np2.y, 0.0, 0.0);
                return true;
            }
        }

        int foundCompId = -1;

        // The first box in map order whose padded rectangle contains the press is taken, so where
        // boxes overlap, the earlier one wins.
        for (CompBox box : (Collection<CompBox>) compBoxMap.values()) {
            if (lx >= box.x - hitPadding && lx <= box.x + box.w + hitPadding && ly >= box.y - hitPadding && ly <= box.y + box.h + hitPadding) {
                foundCompId = box.compId;
                break;
            }
        }

        // A press that hits nothing is still consumed, and no drag starts.
        if (foundCompId < 0) {
            return true;
        }

        CompBox comp = (CompBox) compBoxMap.get(foundCompId);
        if (comp == null) {
            return true;
        }

        // A COMP drag records the box's start corner; move events add the pointer offset to it.
        dragState = new DragState(DragTarget.COMP, foundCompId, -1, "", -1, lx, ly, comp.x, comp.y, 0.0, 0.0, 0.0, 0.0);
        return true;
    }

    public final Function0<Unit> getOnCloseClicked() {
        return onCloseClicked;
    }

    public final void setOnCloseClicked(Function0<Unit> callback) {
        onCloseClicked = callback;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingDrag();
        // Removes the long-press first, then every pending callback, including throttled redraws,
        // so nothing runs on a detached view.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size discards the layout. The next onDraw rebuilds it from scratch and refits it,
        // which drops moved positions and overrides.
        if (w > 0 && h > 0) {
            layout = null;
            requestRedraw();
        }
    }
}
