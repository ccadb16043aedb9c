/*
 * Turns a single tap on the circuit canvas into one action, tried in a fixed order. A tap that
 * ends a drag is swallowed first; then come terminals matching the view's terminal pattern,
 * toggle-display layers, bdh( switch terminals, starting a wire from a nearby terminal, and
 * finally a tap on a component body. Each stage walks the nearby components from last to first,
 * and the first stage that matches returns, so earlier stages take priority over later ones. Body
 * taps are paired through the view's last-hovered id and last event time to detect a double tap. A
 * double tap toggles the component's zoom and moves its attached wires with it; a single body tap
 * toggles overload or cancels a pending connection.
 */
package com.zalvaro.laboratory.ui.canvas;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.ConnectStart;
import com.zalvaro.laboratory.model.Point;
import com.zalvaro.laboratory.model.TerminalData;
import com.zalvaro.laboratory.model.WireData;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;
import com.zalvaro.laboratory.parser.TerminalType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Holds only the canvas view it reads and mutates; all interaction state lives on that view.
 */
public final class CircuitTapListener extends GestureDetector.SimpleOnGestureListener {
    public final CircuitCanvasView view;
    public CircuitTapListener(CircuitCanvasView view) { this.view = view; }
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");

        CircuitCanvasView view = this.view;
        // A tap that ends a pan or drag is consumed here and the flag is cleared, so the next tap
        // is handled normally.
        if (view.hasMoved) { view.hasMoved = false; return true; }
        float my = e.getY(); float mx = e.getX();
        boolean isFinger = e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
        double mxd = mx;
        double myd = my;
        // Radius 0 asks only for components at the tap point. Every later stage searches this list
        // backward from its end, so the last entry wins.
        List<ComponentModel> visibleComps = view.queryNearbyComponents(mxd, myd, 0.0);
        // Taps on terminals matching the terminal pattern are consumed
        for (int i = visibleComps.size() - 1; i >= 0; i--) {
            ComponentModel comp = visibleComps.get(i);
            FunctionalLayer fTerm = CircuitCanvasView.findLayerAt(comp, mx, my);
            // Stopping here means a matching terminal never toggles, starts a wire or hits the
            // body beneath it.
            if (fTerm != null && fTerm.getFuncType() == LayerFuncType.TERMINAL && view.terminalPattern.containsMatchIn(fTerm.getOriginalName())) {
                return true;
            }
        }
        // Check if tap is on a toggle display layer
        for (int i = visibleComps.size() - 1; i >= 0; i--) {
            ComponentModel comp = visibleComps.get(i);
            FunctionalLayer ftapped = CircuitCanvasView.findLayerAt(comp, mx, my);
            LayerFuncType tapType = ftapped == null ? null : ftapped.getFuncType();
            if (tapType == LayerFuncType.TOGGLE_DISPLAY) {
                List<FunctionalLayer> tlayers = comp.getToggleLayers();
                if (tlayers.size() == 2) {
                    // Toggle: switch to the other option
                    int cur = comp.getVisibleToggleGroup();
                    Integer tg0 = tlayers.get(0).getToggleGroup();
                    // Example: with layers in groups 0 and 1, a visible group of 0 gives 1 and a
                    // visible group of 1 gives 0. A visible group matching neither gives the first
                    // layer's group.
                    Integer nextTg = (tg0 == null || cur != tg0) ? tlayers.get(0).getToggleGroup() : tlayers.get(1).getToggleGroup();
                    Intrinsics.checkNotNull(nextTg);
                    comp.setVisibleToggleGroup(nextTg);
                    view.playComponentSound(comp);
                } else if (tlayers.size() >= 3) {
                    // Multi-toggle component: a tap on a layer with a non-zero group resets to group 0
                    FunctionalLayer vl = ftapped;
                    // A tap on a layer with no group, or one already in group 0, returns early
                    // with no redraw and no refresh callback.
                    if (vl.getToggleGroup() == null) return true;
                    Integer tg = vl.getToggleGroup();
                    if (tg != null && tg == 0) return true;
                    comp.setVisibleToggleGroup(0);
                    view.playComponentSound(comp);
                }
                // Also reached when the component has fewer than two toggle layers; then only the
                // redraw and refresh happen.
                view.invalidate();
                Function0<Unit> cb = view.onCircuitRefresh;
                if (cb != null) { cb.invoke(); }
                return true;
            }
        }
        // Check if tap is on a bdh() switch terminal; its terminal id selects the toggle group
        for (int i = visibleComps.size() - 1; i >= 0; i--) {
            ComponentModel comp = visibleComps.get(i);
            FunctionalLayer fTerm = CircuitCanvasView.findLayerAt(comp, mx, my);
            if (fTerm != null && fTerm.getFuncType() == LayerFuncType.TERMINAL) {
                String origName = fTerm.getOriginalName();
                if (StringsKt.startsWith(origName, "bdh(", false)) {
                    String tid = fTerm.getTerminalId();
                    // A terminal id such as "2" selects group 2. A missing or non-numeric id still
                    // consumes the tap without changing anything.
                    Integer selGroup = tid == null ? null : StringsKt.toIntOrNull(tid);
                    if (selGroup != null) {
                        comp.setVisibleToggleGroup(selGroup);
                        view.playComponentSound(comp);
                        view.invalidate();
                        Function0<Unit> cb = view.onCircuitRefresh;
                        if (cb != null) { cb.invoke(); }
                    }
                    return true;
                }
            }
        }
        // Wire starts are considered only when no junction is near the tap, and the junction check
        // receives the finger flag.
        if (!view.hasJunctionCandidates(mxd, myd, isFinger)) {
            for (int i = visibleComps.size() - 1; i >= 0; i--) {
                ComponentModel comp = visibleComps.get(i);
                int terminalIdx;
                if (view.isSmallScreen) {
                    terminalIdx = ComponentRenderer.findNearestTerminal(comp, mx, my, view.getSnapRadius());
                } else {
                    // Nearest terminal within a radius scaled by the component's size
                    double ds = comp.getDisplayScale();
                    double halfW = comp.getCanvasWidth() / 2.0;
                    double halfH = comp.getCanvasHeight() / 2.0;
                    // Example: scaleFactorX 1.5 and displayScale 2 give a 24 px radius. A negative
                    // product becomes 0, so only an exact hit counts.
                    double hitR = Math.max(comp.getScaleFactorX() * 8.0 * ds, 0.0);
                    int tCount = comp.getTerminals().size();
                    double minDistSq = hitR * hitR;
                    terminalIdx = -1;
                    for (int t = 0; t < tCount; t++) {
                        TerminalData pt = comp.getTerminals().get(t);
                        double cx1 = pt.getLocalX(); double cy1 = pt.getLocalY();
                        // Terminal local coordinates are measured from the canvas corner.
                        // Subtracting half the size centres them, then scale and position place
                        // them on screen. Example: localX 10, width 40, displayScale 2 and posX
                        // 100 give screen x 80.
                        double cdx = mxd - ((cx1 - halfW) * ds + comp.getPosX());
                        double cdy = myd - ((cy1 - halfH) * ds + comp.getPosY());
                        double cdSq = cdy * cdy + cdx * cdx;
                        // Because of <=, a later terminal at the same distance replaces an earlier
                        // one. minDistSq shrinks after each match, so every following match must
                        // be at least as close.
                        if (cdSq <= minDistSq) {
                            terminalIdx = t;
                            minDistSq = cdSq;
                        }
                    }
                }
                if (terminalIdx != -1) {
                    FunctionalLayer fTerm = null;
                    Iterator<FunctionalLayer> liter = comp.getFunctionalLayers().iterator();
                    while (liter.hasNext()) { FunctionalLayer l = liter.next();
                        // The layer is matched by layer index, so the terminal type and meter
                        // range stay null when no terminal layer has that index.
                        if (l.getFuncType() == LayerFuncType.TERMINAL && l.getLayerIndex() == terminalIdx) { fTerm = l; break; }
                    }
                    Point tPos = ComponentRenderer.getTerminalPosition(comp, terminalIdx);
                    TerminalType tType = fTerm != null ? fTerm.getTerminalType() : null;
                    view.connectStart = new ConnectStart(
                        comp.getId(),
                        terminalIdx,
                        null,
                        tType != null ? tType.getValue() : null,
                        fTerm != null ? fTerm.getMeterRange() : null,
                        tPos.getX(),
                        tPos.getY());
                    // The preview list starts with just the terminal point.
                    view.wirePreviewPoints = CollectionsKt.arrayListOf(new Point[]{new Point(tPos.getX(), tPos.getY())});
                    view.invalidate();
                    return true;
                }
            }
        }
        // Topmost component whose body contains the tap
        ComponentModel hit = null;
        for (int i = visibleComps.size() - 1; i >= 0; i--) {
            if (ComponentRenderer.containsPoint(visibleComps.get(i), mx, my)) { hit = visibleComps.get(i); break; }
        }
        long now = System.currentTimeMillis();
        // A double tap needs the same component as the previous body tap within 350 ms. Components
        // marked no-scale never qualify.
        boolean isDoubleTap = hit != null && hit.getId() == view.lastHoveredComponentId &&
                (now - view.lastEventTime) < 350 && !hit.isNoScale();
        if (isDoubleTap) {
            // Toggle 1x <-> 2x zoom
            double newScale = hit.getDisplayScale() == 1.0 ? 2.0 : 1.0;
            hit.setDisplayScale(newScale);
            // Update attached wires to follow the scaled terminal position
            boolean wireChanged = false;
            Iterator<WireData> wit = view.getWires().iterator();
            while (wit.hasNext()) { WireData w = wit.next();
                // Wires attached at neither end are left alone.
                if (w.getStartCompId() != hit.getId() && w.getEndCompId() != hit.getId()) continue;
                if (w.getPoints().size() >= 2) {
                    int pc2 = w.getPoints().size();
                    Point origFirst = new Point(w.getPoints().get(0).getX(), w.getPoints().get(0).getY());
                    Point origLast = new Point(w.getPoints().get(pc2-1).getX(), w.getPoints().get(pc2-1).getY());
                    double dsx = 0.0, dsy = 0.0, dex = 0.0, dey = 0.0;
                    if (w.getStartCompId() == hit.getId()) {
                        int localTerm = w.getStartLayer();
                        int fCount = w.getStartFunctionalLayer();
                        Point tp2 = null;
                        // A non-negative functional-layer index means the wire end is anchored to
                        // a layer, so its new position comes from that layer's anchor instead of
                        // the terminal.
                        if (fCount >= 0) {
                            tp2 = ComponentRenderer.getLayerAnchor(hit, fCount);
                        } else {
                            tp2 = ComponentRenderer.getTerminalPosition(hit, localTerm);
                        }
                        dsx = tp2.getX() - origFirst.getX(); dsy = tp2.getY() - origFirst.getY();
                    }
                    if (w.getEndCompId() == hit.getId()) {
                        int localTerm = w.getEndLayer();
                        int fCount = w.getEndFunctionalLayer();
                        Point tp2 = null;
                        if (fCount >= 0) {
                            tp2 = ComponentRenderer.getLayerAnchor(hit, fCount);
                        } else {
                            tp2 = ComponentRenderer.getTerminalPosition(hit, localTerm);
                        }
                        dex = tp2.getX() - origLast.getX(); dey = tp2.getY() - origLast.getY();
                    }
                    ArrayList<Point> npts = new ArrayList<>();
                    for (int i2 = 0; i2 < pc2; i2++) {
                        // The start and end offsets are spread linearly along the polyline; pc2 is
                        // at least 2, so the divisor is never zero. Example: with three points, a
                        // start offset of 10 and an end offset of 0 move the points by 10, 5 and
                        // 0.
                        double t = (double)i2 / (double)(pc2 - 1);
                        double x = w.getPoints().get(i2).getX() + (dsx * (1.0 - t) + dex * t);
                        double y = w.getPoints().get(i2).getY() + (dsy * (1.0 - t) + dey * t);
                        npts.add(new Point(x, y));
                    }
                    w.setPoints(npts);
                }
                // Set for every attached wire, even one with fewer than two points that was left
                // unchanged.
                wireChanged = true;
            }
            // The wires callback receives a new list built from the view's wires. Only when no
            // wire is attached does the plain refresh callback fire instead.
            if (wireChanged) {
                Function1<? super List<WireData>, Unit> onWires = view.onWiresChanged;
                if (onWires != null) { onWires.invoke(CollectionsKt.toList(view.getWires())); }
            } else {
                Function0<Unit> onRefresh = view.onCircuitRefresh;
                if (onRefresh != null) { onRefresh.invoke(); }
            }
            // Resetting the pair makes a third quick tap count as a new single tap instead of
            // zooming back.
            view.lastHoveredComponentId = -1;
            view.lastEventTime = 0;
        } else {
            view.lastEventTime = now;
            view.lastHoveredComponentId = hit != null ? hit.getId() : -1;
            // A body tap toggles overload only when no connection is pending. The scan repeats the
            // hit search, so it picks the same component as hit.
            if (view.connectStart == null) {
                // Body hit toggles overload
                for (int i = visibleComps.size() - 1; i >= 0; i--) {
                    if (ComponentRenderer.containsPoint(visibleComps.get(i), mx, my)) {
                        visibleComps.get(i).setOverloaded(!visibleComps.get(i).getOverloaded());
                        view.invalidate();
                        Function0<Unit> onRefresh = view.onCircuitRefresh;
                        if (onRefresh != null) { onRefresh.invoke(); }
                        return true;
                    }
                }
            }
            // Any other tap cancels a pending connection and clears its preview.
            view.connectStart = null;
            view.wirePreviewPoints.clear();
        }
        view.invalidate();
        return true;
    }
}
