/*
 * Records two wire indices found to cross, as an ordered pair with value equality.
 */
package com.zalvaro.laboratory.schematic;

/**
 * 检测到的导线交叉对。
 *
 * @param wireA 第一条导线索引
 * @param wireB 第二条导线索引
 */
public final class CrossingPair {

    public final int wireA;

    public final int wireB;

    public CrossingPair(int wireA, int wireB) {
        this.wireA = wireA;
        this.wireB = wireB;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CrossingPair)) return false;
        CrossingPair crossingPair_ = (CrossingPair) obj;
        if (this.wireA != crossingPair_.wireA) return false;
        return this.wireB == crossingPair_.wireB;
    }

    @Override
    public final int hashCode() {
        // The pair is ordered: (1, 3) hashes to 3 + 31 = 34 and (3, 1) hashes to 1 + 93 = 94, and
        // equals also treats them as different.
        return Integer.hashCode(this.wireB) + (Integer.hashCode(this.wireA) * 31);
    }

    @Override
    public final String toString() {
        return "CrossingPair(wireA=" + this.wireA + ", wireB=" + this.wireB + ")";
    }
}
