/*
 * Immutable value of five fields (pinKey, netId, segmentIdx, localT and wireIdx) with value
 * equality over all of them.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


public final class WireHitResult {
    public final String pinKey;
    public final int netId;
    public final int segmentIdx;
    public final double localT;
    public final int wireIdx;

    public WireHitResult(String pinKey, int netId, int segmentIdx, double localT, int wireIdx) {
        this.pinKey = pinKey;
        this.netId = netId;
        this.segmentIdx = segmentIdx;
        this.localT = localT;
        this.wireIdx = wireIdx;
    }

    public String toString() {
        return "WireHitResult(pinKey=" + this.pinKey + ", netId=" + this.netId + ", segmentIdx=" + this.segmentIdx + ", localT=" + this.localT + ", wireIdx=" + this.wireIdx + ")";
    }

    public int hashCode() {
        // pinKey.hashCode() is called directly, so pinKey must be non-null for hashing, even
        // though equals accepts null through Intrinsics.areEqual.
        return Integer.hashCode(this.wireIdx) + CoordinateMapper.hashDouble(this.localT, CoordinateMapper.hashInt(this.segmentIdx, CoordinateMapper.hashInt(this.netId, this.pinKey.hashCode() * 31, 31), 31), 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WireHitResult)) {
            return false;
        }
        WireHitResult wireHitResult = (WireHitResult) obj;
        // localT is compared with Double.compare, so results differing only by 0.0 versus -0.0 are
        // unequal, while a NaN localT still equals itself.
        return Intrinsics.areEqual(this.pinKey, wireHitResult.pinKey) && this.netId == wireHitResult.netId && this.segmentIdx == wireHitResult.segmentIdx && Double.compare(this.localT, wireHitResult.localT) == 0 && this.wireIdx == wireHitResult.wireIdx;
    }
}
