/*
 * Places a labeled terminal anchor on one edge of a box, at a proportional position along that
 * edge. Equality covers the label, the edge and the ratio.
 */
package com.zalvaro.laboratory.schematic;

import kotlin.jvm.internal.Intrinsics;


/**
 * 端子锚点的位置定义。
 *
 * @param label 端子标签
 * @param edge  所在边
 * @param ratio 边上位置比例
 */
public final class AnchorDef {

    public final String label;

    public final EdgeSide edge;

    public final double ratio;

    public AnchorDef(String label, EdgeSide edge, double ratio) {
        // Only edge is null-checked; label is stored as passed.
        Intrinsics.checkNotNullParameter(edge, "edge");
        this.label = label;
        this.edge = edge;
        this.ratio = ratio;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AnchorDef)) return false;
        AnchorDef anchorDef = (AnchorDef) obj;
        if (!Intrinsics.areEqual(this.label, anchorDef.label)) return false;
        if (this.edge != anchorDef.edge) return false;
        // Double.compare makes the ratios 0.0 and -0.0 unequal, while NaN matches NaN.
        return Double.compare(this.ratio, anchorDef.ratio) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.ratio) + ((this.edge.hashCode() + (this.label.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AnchorDef(label=" + this.label + ", edge=" + this.edge + ", ratio=" + this.ratio + ")";
    }
}
