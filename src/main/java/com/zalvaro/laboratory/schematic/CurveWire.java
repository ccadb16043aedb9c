/*
 * Describes one wire of a net as a path that starts at (fromX, fromY) and continues through a list
 * of Bézier segments, each one starting where the previous one ends. The net id, terminal key and
 * pinned flag travel with the geometry, and equality and hashing cover every field, including the
 * segment list.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;


import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * 曲线导线：由起点和贝塞尔线段组成的路径。
 *
 * @param netId     网络 ID
 * @param pinKey    端子标识
 * @param fromX     起点 X
 * @param fromY     起点 Y
 * @param segments  曲线线段列表
 * @param pinned    是否锁定
 */
public final class CurveWire {

    public final int netId;

    public final String pinKey;

    public final double fromX;

    public final double fromY;

    /**
     * Raw List holding the curve segments in path order. The constructor receives an ArrayList and
     * stores that reference without copying it.
     */
    public final List segments;

    public final boolean pinned;

    public CurveWire(int netId, String pinKey, double fromX, double fromY, ArrayList segments, boolean pinned) {
        Intrinsics.checkNotNullParameter(pinKey, "pinKey");
        this.netId = netId;
        this.pinKey = pinKey;
        this.fromX = fromX;
        this.fromY = fromY;
        this.segments = segments;
        this.pinned = pinned;
    }

    @Override
    public final int hashCode() {
        // Folds in netId, pinKey, fromX and fromY in order, then adds the segment list's hash
        // times 31 and finally the pinned flag. Since segment coordinates are mutable, editing a
        // segment changes this wire's hash.
        return Boolean.hashCode(this.pinned) + ((this.segments.hashCode() + CoordinateMapper.hashDouble(this.fromY, CoordinateMapper.hashDouble(this.fromX, CoordinateMapper.hashString(this.pinKey, Integer.hashCode(this.netId) * 31, 31), 31), 31)) * 31);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CurveWire)) return false;
        CurveWire curveWire = (CurveWire) obj;
        if (this.netId != curveWire.netId) return false;
        if (!Intrinsics.areEqual(this.pinKey, curveWire.pinKey)) return false;
        if (Double.compare(this.fromX, curveWire.fromX) != 0) return false;
        if (Double.compare(this.fromY, curveWire.fromY) != 0) return false;
        // List equality compares segments pairwise in order, so the same segments in a different
        // order make two wires unequal.
        if (!Intrinsics.areEqual(this.segments, curveWire.segments)) return false;
        return this.pinned == curveWire.pinned;
    }

    @Override
    public final String toString() {
        int netId = this.netId;
        String str = this.pinKey;
        double fromX = this.fromX;
        double fromY = this.fromY;
        List list = this.segments;
        boolean pinned = this.pinned;
        StringBuilder sb = new StringBuilder("CurveWire(netId=");
        sb.append(netId);
        sb.append(", pinKey=");
        sb.append(str);
        sb.append(", fromX=");
        sb.append(fromX);
        sb.append(", fromY=");
        sb.append(fromY);
        sb.append(", segments=");
        sb.append(list);
        sb.append(", pinned=");
        sb.append(pinned);
        sb.append(")");
        return sb.toString();
    }
}
