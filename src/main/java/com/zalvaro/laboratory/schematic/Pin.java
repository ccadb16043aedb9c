/*
 * Immutable link from one component terminal, identified by compId and terminalLabel, to a circuit
 * node, with value equality over all three fields.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


public final class Pin {
    public final int compId;
    public final String terminalLabel;
    public final int node;

    /**
     * The argument order (compId, node, terminalLabel) differs from the order the fields are
     * declared in.
     */
    public Pin(int compId, int node, String terminalLabel) {
        this.compId = compId;
        this.terminalLabel = terminalLabel;
        this.node = node;
    }

    public String toString() {
        return CoordinateMapper.finishWithInt(new StringBuilder("Pin(compId=").append(this.compId).append(", terminalLabel=")
                .append(this.terminalLabel).append(", node="), this.node, ")");
    }

    public int hashCode() {
        return Integer.hashCode(this.node) +
                CoordinateMapper.hashString(this.terminalLabel, Integer.hashCode(this.compId) * 31, 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pin)) {
            return false;
        }
        Pin pin = (Pin) obj;
        // Intrinsics.areEqual is null-safe, so two pins with null labels and matching ints are
        // equal.
        return this.compId == pin.compId && Intrinsics.areEqual(this.terminalLabel, pin.terminalLabel) && this.node == pin.node;
    }
}
