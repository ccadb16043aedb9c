/*
 * Plain holder for the four layout maps. The main constructor stores the given maps by reference,
 * so changes made through the layout are seen by whoever passed them in. The empty form starts
 * with LinkedHashMaps, whose iteration follows insertion order.
 */
package com.zalvaro.laboratory.schematic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schematic's layout: component boxes by component id, net node points by net id, terminal
 * anchors and user-shaped wires by pin key ("compId:label").
 */
public final class DiagramLayout {
    public final Map<Integer, CompBox> compBoxes;
    /**
     * This is the only non-final map, so the field itself can be replaced.
     */
    public Map<Integer, NodePoint> nodePoints;
    public final Map<String, TerminalAnchor> anchors;
    public final Map<String, WireOverride> overrides;

    public DiagramLayout(Map<Integer, CompBox> compBoxes, Map<Integer, NodePoint> nodePoints,
                         Map<String, TerminalAnchor> anchors, Map<String, WireOverride> overrides) {
        this.compBoxes = compBoxes;
        this.nodePoints = nodePoints;
        this.anchors = anchors;
        this.overrides = overrides;
    }

    /** An empty layout. */
    public DiagramLayout() {
        this(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    }
}
