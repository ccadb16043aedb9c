/*
 * A snapshot of one touch, taken at touch-down: the target, ids, pin key and segment index say
 * what was hit. The start fields record positions as they were at that moment, so the gesture can
 * be measured against them. Only dragging and longPressTask can change after construction.
 */
package com.zalvaro.laboratory.ui.canvas;

/**
 * One touch on the schematic: what is held, the down point and the start positions of the held
 * box, node and control point (layout units).
 */
public final class DragState {
    public final CircuitDiagramView.DragTarget target;
    public final int compId;
    public final int netId;
    public final String pinKey;
    public final int segmentIndex;
    public final double startX;
    public final double startY;
    public final double compStartX;
    public final double compStartY;
    public final double nodeStartX;
    public final double nodeStartY;
    public final double ctrlStartX;
    public final double ctrlStartY;
    /**
     * This is mutable, unlike the fixed start values, and may change while the same touch goes on.
     */
    public boolean dragging;
    /**
     * Holds the pending long-press work so it can be reached again during the same touch. It is
     * null until set.
     */
    public Runnable longPressTask;

    /**
     * Every value is taken at once because there is no other constructor. Fields that don't apply
     * to the hit target still need some value.
     */
    public DragState(CircuitDiagramView.DragTarget target, int compId, int netId, String pinKey, int segmentIndex,
                     double startX, double startY, double compStartX, double compStartY,
                     double nodeStartX, double nodeStartY, double ctrlStartX, double ctrlStartY) {
        this.target = target;
        this.compId = compId;
        this.netId = netId;
        this.pinKey = pinKey;
        this.segmentIndex = segmentIndex;
        this.startX = startX;
        this.startY = startY;
        this.compStartX = compStartX;
        this.compStartY = compStartY;
        this.nodeStartX = nodeStartX;
        this.nodeStartY = nodeStartY;
        this.ctrlStartX = ctrlStartX;
        this.ctrlStartY = ctrlStartY;
    }
}
