/*
 * Runnable on a CircuitCanvasView; mode 0 handles a long press at the stored press point, and any
 * other mode only redraws. The long press first looks for a component under the point, last in the
 * nearby list first, and reports its id through onComponentRemoved. Only when no component
 * contains the point does it look for a wire segment within 10 units and report that wire through
 * onWireRemoved. This task only reports ids and invalidates; it does not change the lists itself.
 */
package com.zalvaro.laboratory.ui.canvas;

import com.zalvaro.laboratory.model.ComponentModel;
import com.zalvaro.laboratory.model.Point;
import com.zalvaro.laboratory.model.WireData;
import com.zalvaro.laboratory.parser.FunctionalLayer;
import com.zalvaro.laboratory.parser.LayerFuncType;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CircuitTouchTask implements Runnable {
    public final int mode;
    public final CircuitCanvasView canvasView;

    public CircuitTouchTask(CircuitCanvasView circuitCanvasView, int mode) {
        this.mode = mode;
        this.canvasView = circuitCanvasView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CircuitCanvasView circuitCanvasView = canvasView;
                // Both flags are set before any early return, so they change even when the press
                // lands on a protected control or hits nothing.
                circuitCanvasView.longPressPending = false;
                circuitCanvasView.hasMoved = true;
                float touchX = circuitCanvasView.longPressX;
                float touchY = circuitCanvasView.longPressY;
                double x = (double) touchX;
                double y = (double) touchY;
                // Radius 0 asks for candidates at the point itself; containsPoint below does the
                // exact hit test.
                List<ComponentModel> queryNearbyComponents = circuitCanvasView.queryNearbyComponents(x, y, 0.0d);
                // Walks from the end of the list, so among overlapping components the last one
                // listed is taken and the search stops there.
                for (int size = queryNearbyComponents.size() - 1; size >= 0; size--) {
                    ComponentModel componentModel = queryNearbyComponents.get(size);
                    if (ComponentRenderer.containsPoint(componentModel, touchX, touchY)) {
                        FunctionalLayer findLayerAt = CircuitCanvasView.findLayerAt(componentModel, touchX, touchY);
                        // A long press on a horizontal drag layer of type "freq", "dh-td" or
                        // "phase" does nothing at all, not even a wire search.
                        if (findLayerAt != null && findLayerAt.getFuncType() == LayerFuncType.DRAG_HORIZONTAL) {
                            String dragType = findLayerAt.getDragType();
                            if (dragType != null
                                    && (dragType.equals("freq") || dragType.equals("dh-td") || dragType.equals("phase"))) {
                                return;
                            }
                        }
                        // Clears the selection to -1 when it holds the id being reported, so it
                        // does not keep that id.
                        if (componentModel.getId() == circuitCanvasView.lastSelectedComponentId) {
                            circuitCanvasView.lastSelectedComponentId = -1;
                        }
                        Function1<? super Integer, Unit> idCallback = circuitCanvasView.onComponentRemoved;
                        if (idCallback != null) {
                            idCallback.invoke(componentModel.getId());
                        }
                        circuitCanvasView.invalidate();
                        return;
                    }
                }
                // Each wire is tested segment by segment over consecutive points, and wires with
                // fewer than two points are skipped. With points (0,0) and (100,0), a press at
                // (50,6) is 6 away and hits, while (50,12) misses. The labeled break stops at the
                // first hit, so only that wire in list order is reported.
                Iterator<WireData> it = circuitCanvasView.getWires().iterator();
                WireData hitWire = null;
                search:
                while (it.hasNext()) {
                    WireData wireData = it.next();
                    List<Point> points = wireData.getPoints();
                    if (points.size() < 2) {
                        continue;
                    }
                    int last = points.size() - 1;
                    for (int i = 0; i < last; i++) {
                        if (CircuitCanvasView.pointToSegmentDistance(x, y,
                                points.get(i).getX(), points.get(i).getY(),
                                points.get(i + 1).getX(), points.get(i + 1).getY()) < 10.0d) {
                            hitWire = wireData;
                            break search;
                        }
                    }
                }
                if (hitWire != null) {
                    Function1<? super Integer, Unit> idCallback2 = circuitCanvasView.onWireRemoved;
                    if (idCallback2 != null) {
                        idCallback2.invoke(hitWire.getId());
                    }
                    circuitCanvasView.invalidate();
                }
                return;
            }
            default:
                CircuitCanvasView circuitCanvasView2 = canvasView;
                circuitCanvasView2.invalidate();
                return;
        }
    }
}
