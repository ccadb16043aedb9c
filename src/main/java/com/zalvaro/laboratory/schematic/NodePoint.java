/*
 * Positioned node with a fixed id plus mutable x, y and pinned flag, and value equality over all
 * four.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;

public final class NodePoint {
    public final int nodeId;
    /**
     * x, y and pinned feed hashCode, so changing them while the point is a HashMap key or HashSet
     * element hides it from lookup.
     */
    public       double x;
    public       double y;
    public       boolean pinned;

    public NodePoint(int nodeId, double x, double y, boolean pinned) {
        this.nodeId = nodeId;
        this.x      = x;
        this.y      = y;
        this.pinned = pinned;
    }

    public String toString() {
        return "NodePoint(nodeId=" + this.nodeId + ", x=" + this.x + ", y=" + this.y
                + ", pinned=" + this.pinned + ")";
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.pinned)
                + CoordinateMapper.hashDouble(this.y,
                CoordinateMapper.hashDouble(this.x, Integer.hashCode(this.nodeId) * 31, 31), 31);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NodePoint)) return false;

        NodePoint that = (NodePoint) o;
        if (this.nodeId != that.nodeId) return false;
        // Double.compare makes 0.0 and -0.0 unequal, so points differing only by x=0.0 versus
        // x=-0.0 are not equal.
        if (Double.compare(this.x, that.x) != 0) return false;
        if (Double.compare(this.y, that.y) != 0) return false;
        return this.pinned == that.pinned;
    }
}
