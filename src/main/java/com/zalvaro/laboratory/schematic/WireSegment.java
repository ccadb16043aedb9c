/*
 * Holds one cubic Bézier segment as two control points and an end point; its start comes from
 * whatever precedes it in the path. All six coordinates are public and mutable, so a segment can
 * be reshaped in place.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;

/**
 * 贝塞尔线段（cp1 cp2 到达点）。
 *
 * @param cp1X 第一控制点 X
 * @param cp1Y 第一控制点 Y
 * @param cp2X 第二控制点 X
 * @param cp2Y 第二控制点 Y
 * @param toX  终点 X
 * @param toY  终点 Y
 */
public final class WireSegment {

    public double cp1X;

    public double cp1Y;

    public double cp2X;

    public double cp2Y;

    public double toX;

    public double toY;

    @Override
    public final int hashCode() {
        // Starts from cp1X, folds in cp1Y, cp2X, cp2Y and toX through CoordinateMapper helpers,
        // and adds toY last; changing any coordinate changes the hash.
        return Double.hashCode(this.toY) + CoordinateMapper.hashDouble(this.toX, CoordinateMapper.hashDouble(this.cp2Y, CoordinateMapper.hashDouble(this.cp2X, CoordinateMapper.hashDouble(this.cp1Y, Double.hashCode(this.cp1X) * 31, 31), 31), 31), 31);
    }

    public WireSegment(double cp1X, double cp1Y, double cp2X, double cp2Y, double toX, double toY) {
        this.cp1X = cp1X;
        this.cp1Y = cp1Y;
        this.cp2X = cp2X;
        this.cp2Y = cp2Y;
        this.toX = toX;
        this.toY = toY;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WireSegment)) return false;
        WireSegment wireSegment_ = (WireSegment) obj;
        // Each coordinate goes through Double.compare, so NaN equals NaN and 0.0 differs from
        // -0.0; for example, an end point at -0.0 breaks equality with one at 0.0.
        if (Double.compare(this.cp1X, wireSegment_.cp1X) != 0) return false;
        if (Double.compare(this.cp1Y, wireSegment_.cp1Y) != 0) return false;
        if (Double.compare(this.cp2X, wireSegment_.cp2X) != 0) return false;
        if (Double.compare(this.cp2Y, wireSegment_.cp2Y) != 0) return false;
        if (Double.compare(this.toX, wireSegment_.toX) != 0) return false;
        return Double.compare(this.toY, wireSegment_.toY) == 0;
    }

    @Override
    public final String toString() {
        return "WireSegment(cp1X=" + this.cp1X + ", cp1Y=" + this.cp1Y + ", cp2X=" + this.cp2X + ", cp2Y=" + this.cp2Y + ", toX=" + this.toX + ", toY=" + this.toY + ")";
    }
}
