/*
 * Holds a wire's start point, a list of segments and a pinned flag, with value equality over all
 * four fields.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;


import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class WireOverride {
    public       double fromX;
    /**
     * fromX and fromY are mutable and part of hashCode, so moving the start point of an instance
     * held in a hash-based collection hides it from lookup.
     */
    public       double fromY;
    public final List    segments;
    public final boolean pinned;

    public WireOverride(double fromX, double fromY, List segments) {
        this.fromX    = fromX;
        this.fromY    = fromY;
        this.segments = segments;
        // pinned is final and this is the only constructor, so every instance has pinned true, and
        // equality in practice rests on the start point and the segments.
        this.pinned   = true;
    }

    public String toString() {
        return "WireOverride(fromX=" + this.fromX
                + ", fromY=" + this.fromY
                + ", segments=" + this.segments
                + ", pinned=" + this.pinned + ")";
    }

    public int hashCode() {
        return Boolean.hashCode(this.pinned)
                + ((this.segments.hashCode()
                + CoordinateMapper.hashDouble(this.fromY,
                Double.hashCode(this.fromX) * 31, 31))
                * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WireOverride)) return false;

        WireOverride other = (WireOverride) obj;
        return Double.compare(this.fromX, other.fromX) == 0
                && Double.compare(this.fromY, other.fromY) == 0
                && Intrinsics.areEqual(this.segments, other.segments)
                && this.pinned == other.pinned;
    }
}
