/*
 * Pairs a possibly null CircuitSnapshot with a required fingerprint string and compares both
 * fields, with a null snapshot hashing as 0.
 */
package com.zalvaro.laboratory.solver;


import com.zalvaro.laboratory.model.CircuitSnapshot;
import kotlin.jvm.internal.Intrinsics;

public final class SolveResult {

    public final CircuitSnapshot snapshot;

    public final String fingerprint;

    public SolveResult(CircuitSnapshot snapshot, String fingerprint) {
        // Only the fingerprint is null-checked; snapshot may be null, so readers of a result must
        // handle its absence.
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        this.snapshot = snapshot;
        this.fingerprint = fingerprint;
    }

    public final String toString() {
        return "SolveResult(snapshot=" + this.snapshot + ", fingerprint=" + this.fingerprint + ")";
    }

    public final int hashCode() {
        // Hash is snapshotHash*31 + fingerprintHash, with 0 used for a null snapshot.
        return ((this.snapshot == null ? 0 : this.snapshot.hashCode()) * 31) + this.fingerprint.hashCode();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SolveResult)) {
            return false;
        }
        SolveResult solveResult = (SolveResult) obj;
        return Intrinsics.areEqual(this.snapshot, solveResult.snapshot)
                && Intrinsics.areEqual(this.fingerprint, solveResult.fingerprint);
    }
}
