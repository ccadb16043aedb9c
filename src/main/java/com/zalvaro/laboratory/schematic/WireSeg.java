/*
 * Immutable straight wire segment of one net, running from (x0, y0) to (x1, y1), with value
 * equality over the net id and all four coordinates.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;

public final class WireSeg {
    public final int netId;
    public final double x0, y0, x1, y1;

    public WireSeg(int netId, double x0, double y0, double x1, double y1) {
        this.netId = netId;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    public String toString() {
        return "WireSeg(netId=" + this.netId + ", x0=" + this.x0 + ", y0=" + this.y0 + ", x1=" + this.x1 + ", y1=" + this.y1 + ")";
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.y1) + CoordinateMapper.hashDouble(this.x1, CoordinateMapper.hashDouble(this.y0, CoordinateMapper.hashDouble(this.x0, Integer.hashCode(this.netId) * 31, 31), 31), 31);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WireSeg)) {
            return false;
        }
        WireSeg wireSeg = (WireSeg) obj;
        // Endpoint order matters: a segment from (0,0) to (1,1) does not equal one from (1,1) to
        // (0,0), and 0.0 differs from -0.0 under Double.compare.
        return this.netId == wireSeg.netId && Double.compare(this.x0, wireSeg.x0) == 0 && Double.compare(this.y0, wireSeg.y0) == 0 && Double.compare(this.x1, wireSeg.x1) == 0 && Double.compare(this.y1, wireSeg.y1) == 0;
    }
}
