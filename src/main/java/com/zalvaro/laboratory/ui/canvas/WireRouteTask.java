/*
 * Runnable for the diagram view that does one of two jobs, picked by mode. Mode 0 delivers a
 * scheduled frame; any other mode finishes a control-point drag by merging two adjacent segments
 * of a wire override. Both jobs read and write the owner view's fields directly and request a
 * redraw when they act.
 */
package com.zalvaro.laboratory.ui.canvas;

import android.os.SystemClock;

import com.zalvaro.laboratory.schematic.CurveWire;
import com.zalvaro.laboratory.schematic.DiagramLayout;
import com.zalvaro.laboratory.schematic.WireOverride;
import com.zalvaro.laboratory.schematic.WireRouting;
import com.zalvaro.laboratory.schematic.WireSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class WireRouteTask implements Runnable {
    /**
     * 0 selects the frame callback; every other value selects the segment merge.
     */
    public final int mode;
    public final CircuitDiagramView owner;

    public WireRouteTask(CircuitDiagramView instance, int flag) {
        this.mode = flag;
        this.owner = instance;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    CircuitDiagramView view = owner;
                    Intrinsics.checkNotNullParameter(view, "this$0");
                    // The flag absorbs duplicate posts: only the first run after scheduling
                    // redraws, and it records the uptime of this frame.
                    if (view.frameScheduled) {
                        view.frameScheduled = false;
                        view.lastFrameTime = SystemClock.uptimeMillis();
                        view.invalidate();
                    }
                    break;
                }
            default:
                {
                    CircuitDiagramView view = owner;
                    Intrinsics.checkNotNullParameter(view, "this$0");
                    DragState drag = view.dragState;
                    DiagramLayout layout = view.layout;
                    if (drag != null && layout != null && drag.target == CircuitDiagramView.DragTarget.CTRLPT) {
                        Map<String, WireOverride> overrides = layout.overrides;
                        WireOverride override = overrides.get(drag.pinKey);
                        List<WireSegment> segs = override != null ? override.segments : null;
                        // Merging needs at least two segments and a segment index that has a
                        // successor, because segment i is joined with segment i+1.
                        if (segs != null && segs.size() >= 2 && drag.segmentIndex >= 0) {
                            if (drag.segmentIndex < segs.size() - 1) {
                                List<CurveWire> wires = view.computeWires();
                                Intrinsics.checkNotNullParameter(wires, "wires");
                                Intrinsics.checkNotNullParameter(drag.pinKey, "pinKey");
                                String key = drag.pinKey;
                                CurveWire wire = null;
                                Iterator<CurveWire> it = wires.iterator();
                                while (it.hasNext()) {
                                    CurveWire next = it.next();
                                    if (Intrinsics.areEqual(next.pinKey, key)) {
                                        wire = next;
                                        break;
                                    }
                                }
                                // If the computed wires no longer contain this pin key, the drag
                                // is dropped without touching the override.
                                if (wire == null) {
                                    view.dragState = null;
                                    view.requestRedraw();
                                    return;
                                }
                                List<WireSegment> wireSegs = wire.segments;
                                // The bound is checked again against the computed wire's segments,
                                // since those are the ones merged. If there are too few, the
                                // override receives them unmerged.
                                if (drag.segmentIndex >= 0 && drag.segmentIndex < wireSegs.size() - 1) {
                                    // Merge segment i and i+1
                                    List<WireSegment> merged = new ArrayList<>();
                                    for (int idx = 0; idx < drag.segmentIndex; idx++) merged.add(wireSegs.get(idx));
                                    // The merged segment keeps the first control point of segment
                                    // i and the second control point and end point of segment i+1.
                                    // Example: segments A, B, C with index 1 become A plus one
                                    // segment running from B.cp1 through C.cp2 to C's end.
                                    merged.add(new WireSegment(
                                        wireSegs.get(drag.segmentIndex).cp1X, wireSegs.get(drag.segmentIndex).cp1Y,
                                        wireSegs.get(drag.segmentIndex+1).cp2X, wireSegs.get(drag.segmentIndex+1).cp2Y,
                                        wireSegs.get(drag.segmentIndex+1).toX, wireSegs.get(drag.segmentIndex+1).toY
                                    ));
                                    for (int idx = drag.segmentIndex + 2; idx < wireSegs.size(); idx++) merged.add(wireSegs.get(idx));
                                    wireSegs = merged;
                                }
                                // The override's list is refilled in place, so the map entry keeps
                                // the same list object.
                                segs.clear();
                                segs.addAll(wireSegs);
                                // Smoothing covers the whole list, starting from the override's
                                // origin point.
                                WireRouting.smoothSegments(segs, 0, segs.size(), override.fromX, override.fromY);
                                // The version is incremented only when the override's segments
                                // were rewritten.
                                view.layoutVersion++;
                            }
                        }
                        // Reached whenever a control-point drag is active, so the drag always ends
                        // here, merged or not.
                        view.dragState = null;
                        view.requestRedraw();
                    }
                    break;
                }
        }
    }
}
