/*
 * Immutable value naming a position relative to a FunctionalLayer, optionally tied to a node, with
 * equals and hashCode over all four fields.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;

import com.zalvaro.laboratory.parser.FunctionalLayer;
import kotlin.jvm.internal.Intrinsics;

public final class LayerPos {
    public final FunctionalLayer    fl;
    public final Integer            node;
    public final double             relX, relY;

    public LayerPos(FunctionalLayer fl, Integer node, double relX, double relY) {
        this.fl    = fl;
        this.node  = node;
        this.relX  = relX;
        this.relY  = relY;
    }
    public String toString() {
        return "LayerPos(fl=" + this.fl + ", node=" + this.node + ", relX=" + this.relX + ", relY=" + this.relY + ")";
    }
    public int hashCode() {
        // fl must be non-null here or hashCode throws, while a null node hashes as 0.
        return Double.hashCode(this.relY) + CoordinateMapper.hashDouble(this.relX, ((this.fl.hashCode() * 31) + (this.node == null ? 0 : this.node.hashCode())) * 31, 31);
    }
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LayerPos)) {
            return false;
        }
        LayerPos layerPos = (LayerPos) obj;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, which
        // matches Double.hashCode, so equal positions hash alike.
        return Intrinsics.areEqual(this.fl, layerPos.fl) && Intrinsics.areEqual(this.node, layerPos.node) && Double.compare(this.relX, layerPos.relX) == 0 && Double.compare(this.relY, layerPos.relY) == 0;
    }
}
