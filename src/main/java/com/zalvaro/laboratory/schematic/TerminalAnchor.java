/*
 * Mutable record placing one component terminal on an edge of its symbol at a given ratio, with
 * value equality over all four fields.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


public final class TerminalAnchor {
    /**
     * No constructor sets these fields, so a new instance has compId 0, a null label, a null edge
     * and ratio 0.0 until they are assigned.
     */
    public int compId;
    public String terminalLabel;
    public EdgeSide edge;
    public double ratio;
    public String toString() {
        return "TerminalAnchor(compId=" + this.compId + ", terminalLabel=" + this.terminalLabel + ", edge=" + this.edge + ", ratio=" + this.ratio + ")";
    }
    public int hashCode() {
        // edge must be set before hashing, since edge.hashCode() throws on null.
        return Double.hashCode(this.ratio) + (this.edge.hashCode() + CoordinateMapper.hashString(this.terminalLabel, Integer.hashCode(this.compId) * 31, 31)) * 31;
    }
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TerminalAnchor)) {
            return false;
        }
        TerminalAnchor terminalAnchor = (TerminalAnchor) obj;
        return this.compId == terminalAnchor.compId && Intrinsics.areEqual(this.terminalLabel, terminalAnchor.terminalLabel) && this.edge == terminalAnchor.edge && Double.compare(this.ratio, terminalAnchor.ratio) == 0;
    }
}
