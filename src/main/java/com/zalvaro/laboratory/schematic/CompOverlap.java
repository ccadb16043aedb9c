/*
 * Records that one wire, given by index, overlaps one component, given by id, with value equality
 * on the pair.
 */
package com.zalvaro.laboratory.schematic;

/**
 * 导线与组件图像重叠的检测结果记录。
 *
 * @param wireIdx  导线索引
 * @param compId   组件 ID
 */
public final class CompOverlap {

    public final int wireIdx;

    public final int compId;

    public CompOverlap(int wireIdx, int compId) {
        this.wireIdx = wireIdx;
        this.compId = compId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CompOverlap)) return false;
        CompOverlap compOverlap_ = (CompOverlap) obj;
        if (this.wireIdx != compOverlap_.wireIdx) return false;
        return this.compId == compOverlap_.compId;
    }

    @Override
    public final int hashCode() {
        // Order matters: wireIdx 2 with compId 5 hashes to 5 + 2*31 = 67, while wireIdx 5 with
        // compId 2 hashes to 2 + 155 = 157.
        return Integer.hashCode(this.compId) + (Integer.hashCode(this.wireIdx) * 31);
    }

    @Override
    public final String toString() {
        return "CompOverlap(wireIdx=" + this.wireIdx + ", compId=" + this.compId + ")";
    }
}
