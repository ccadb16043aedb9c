/*
 * Identifies one terminal by component id, a type string and an index, renders it as the solver's
 * key through key(), and compares and hashes all three fields.
 */
package com.zalvaro.laboratory.solver;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


public final class TermRef {

    public final int compId;

    public final String type;

    public final int index;

    /**
     * The constructor takes index before type, the reverse of the field order, so callers must
     * pass (compId, index, type).
     */
    public TermRef(int compId, int index, String type) {
        this.compId = compId;
        // type is not null-checked; equals uses areEqual, so two null types compare equal.
        this.type = type;
        this.index = index;
    }

    /** The solver's terminal key, e.g. "12_f_3". */
    public final String key() {
        return CoordinateMapper.join(this.compId, "_", this.type, "_", this.index);
    }

    public final String toString() {
        return CoordinateMapper.finishWithInt(new StringBuilder("TermRef(compId=").append(this.compId)
                .append(", type=").append(this.type).append(", index="), this.index, ")");
    }

    public final int hashCode() {
        int hash = Integer.hashCode(this.compId) * 31;
        int withType = CoordinateMapper.hashString(this.type, hash, 31);
        return Integer.hashCode(this.index) + withType;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TermRef)) {
            return false;
        }
        TermRef termRef = (TermRef) obj;
        return this.compId == termRef.compId && Intrinsics.areEqual(this.type, termRef.type) && this.index == termRef.index;
    }
}
