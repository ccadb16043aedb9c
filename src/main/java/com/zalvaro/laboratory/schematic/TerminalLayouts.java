/*
 * Holds fixed edge-and-ratio layouts for terminal labels A to E, and a helper that lists a
 * TopoComp's connected terminals as (node, label) pairs. Both use the same letters, so a caller
 * can match each connected terminal to its anchor by label.
 */
package com.zalvaro.laboratory.schematic;

import java.util.ArrayList;
import java.util.List;


import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class TerminalLayouts {

    /**
     * Places two terminals on the left edge at 0.2 and 0.8 and three on the right edge at 0.2, 0.5
     * and 0.8. rightFirstPins is the same layout with LEFT and RIGHT swapped.
     */
    public static final List<AnchorDef> leftFirstPins = CollectionsKt.listOf(new AnchorDef[]{
            new AnchorDef("A", EdgeSide.LEFT, 0.2),
            new AnchorDef("B", EdgeSide.LEFT, 0.8),
            new AnchorDef("C", EdgeSide.RIGHT, 0.2),
            new AnchorDef("D", EdgeSide.RIGHT, 0.5),
            new AnchorDef("E", EdgeSide.RIGHT, 0.8)
    });

    public static final List<AnchorDef> rightFirstPins = CollectionsKt.listOf(new AnchorDef[]{
            new AnchorDef("A", EdgeSide.RIGHT, 0.2),
            new AnchorDef("B", EdgeSide.RIGHT, 0.8),
            new AnchorDef("C", EdgeSide.LEFT, 0.2),
            new AnchorDef("D", EdgeSide.LEFT, 0.5),
            new AnchorDef("E", EdgeSide.LEFT, 0.8)
    });

    public static final List<AnchorDef> twoPinLayout = CollectionsKt.listOf(new AnchorDef[]{
            new AnchorDef("A", EdgeSide.LEFT, 0.5),
            new AnchorDef("B", EdgeSide.RIGHT, 0.5)
    });

    /**
     * The order LEFT, TOP, RIGHT, BOTTOM takes the four sides in turn around the box.
     */
    public static final List<EdgeSide> allSides = CollectionsKt.listOf(new EdgeSide[]{
            EdgeSide.LEFT,
            EdgeSide.TOP,
            EdgeSide.RIGHT,
            EdgeSide.BOTTOM
    });

    public static final ArrayList<Pair<Integer, String>> labelledNodes(TopoComp comp) {
        ArrayList<Pair<Integer, String>> out = new ArrayList<>();
        // A negative node, or a null C, D or E node, is skipped. For example, nodeA=3, nodeB=-1,
        // nodeC=5 and nodeD=null give [(3,"A"), (5,"C")], always in label order.
        if (comp.nodeA >= 0) {
            out.add(new Pair(comp.nodeA, "A"));
        }
        if (comp.nodeB >= 0) {
            out.add(new Pair(comp.nodeB, "B"));
        }
        Integer num = comp.nodeC;
        if (num != null && num >= 0) {
            out.add(new Pair(comp.nodeC, "C"));
        }
        Integer num2 = comp.nodeD;
        if (num2 != null && num2 >= 0) {
            out.add(new Pair(comp.nodeD, "D"));
        }
        Integer num3 = comp.nodeE;
        if (num3 != null && num3 >= 0) {
            out.add(new Pair(comp.nodeE, "E"));
        }
        return out;
    }

}
