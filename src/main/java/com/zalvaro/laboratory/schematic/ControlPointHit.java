/*
 * Reports which control point a hit test found, naming the terminal key, net id, segment index and
 * wire index, with value equality over all four.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


/**
 * 控制点命中测试的结果。
 *
 * @param pinKey   端子标识
 * @param netId    网络 ID
 * @param segmentIdx 线段索引
 * @param wireIdx  导线索引
 */
public final class ControlPointHit {

    public final String pinKey;

    public final int netId;

    public final int segmentIdx;

    public final int wireIdx;

    @Override
    public final int hashCode() {
        // Seeds with pinKey's hash times 31, folds in netId and segmentIdx through
        // CoordinateMapper helpers, and adds wireIdx last, in the same order that equals checks.
        return Integer.hashCode(this.wireIdx) + CoordinateMapper.hashInt(this.segmentIdx, CoordinateMapper.hashInt(this.netId, this.pinKey.hashCode() * 31, 31), 31);
    }

    public ControlPointHit(String pinKey, int netId, int segmentIdx, int wireIdx) {
        // pinKey must be non-null. The three indices are stored unchecked, so negative values pass
        // through.
        Intrinsics.checkNotNullParameter(pinKey, "pinKey");
        this.pinKey = pinKey;
        this.netId = netId;
        this.segmentIdx = segmentIdx;
        this.wireIdx = wireIdx;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ControlPointHit)) return false;
        ControlPointHit controlPointHit = (ControlPointHit) obj;
        if (!Intrinsics.areEqual(this.pinKey, controlPointHit.pinKey)) return false;
        if (this.netId != controlPointHit.netId) return false;
        if (this.segmentIdx != controlPointHit.segmentIdx) return false;
        return this.wireIdx == controlPointHit.wireIdx;
    }

    @Override
    public final String toString() {
        return "ControlPointHit(pinKey=" + this.pinKey + ", netId=" + this.netId + ", segmentIdx=" + this.segmentIdx + ", wireIdx=" + this.wireIdx + ")";
    }
}
