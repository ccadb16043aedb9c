/*
 * Immutable description of one resistor between two node indices, holding its resistance, a
 * non-null id and two optional integer-pair references, with equality and hashing over all six
 * fields. hashCode chains the field hashes through CoordinateMapper helpers with multiplier 31,
 * and equals checks the same fields in the same order, so two branches match only when every field
 * matches.
 */
package com.zalvaro.laboratory.solver;

import util.CoordinateMapper;


import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ResistorBranch {

    public final int nodeA;

    public final int nodeB;

    public final double resistance;

    public final String id;
    /**
     * Either reference may be null; equals treats two nulls as equal and hashCode counts a null
     * reference as 0.
     */
    public final Pair<Integer, Integer> refP1;
    public final Pair<Integer, Integer> refP2;

    public ResistorBranch(int nodeA, int nodeB, double resistance, String id, Pair<Integer, Integer> refP1,
                          Pair<Integer, Integer> refP2) {
        // Only id is null-checked here; the two pair references are left nullable.
        Intrinsics.checkNotNullParameter(id, "id");
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        this.resistance = resistance;
        this.id = id;
        this.refP1 = refP1;
        this.refP2 = refP2;
    }

    public final String toString() {
        return "ResistorBranch(nodeA=" + this.nodeA + ", nodeB=" + this.nodeB + ", resistance=" +
                this.resistance + ", id=" + this.id + ", refP1=" + this.refP1 + ", refP2=" + this.refP2 + ")";
    }

    public final int hashCode() {
        int hash = Integer.hashCode(this.nodeA) * 31;
        int withNodeB = CoordinateMapper.hashInt(this.nodeB, hash, 31);
        int withResistance = CoordinateMapper.hashDouble(this.resistance, withNodeB, 31);
        int withId = CoordinateMapper.hashString(this.id, withResistance, 31);
        Pair refP1 = this.refP1;
        int withRefP1 = (withId + (refP1 == null ? 0 : refP1.hashCode())) * 31;
        Pair refP2 = this.refP2;
        return withRefP1 + (refP2 != null ? refP2.hashCode() : 0);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResistorBranch)) {
            return false;
        }
        ResistorBranch resistorBranch = (ResistorBranch) obj;

        if (this.nodeA != resistorBranch.nodeA) {
            return false;
        }
        if (this.nodeB != resistorBranch.nodeB) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and keeps 0.0 and -0.0 apart, unlike ==.
        if (Double.compare(this.resistance, resistorBranch.resistance) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, resistorBranch.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.refP1, resistorBranch.refP1)) {
            return false;
        }
        return Intrinsics.areEqual(this.refP2, resistorBranch.refP2);
    }

}
