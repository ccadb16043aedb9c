/*
 * Immutable relative terminal offset (relX, relY) with value equality; its hash is 31 times relX's
 * hash plus relY's hash.
 */
package com.zalvaro.laboratory.schematic;

public final class TermPos {
    public final double relX, relY;

    public TermPos(double relX, double relY) {
        this.relX = relX;
        this.relY = relY;
    }

    public String toString() {
        return "TermPos(relX=" + this.relX + ", relY=" + this.relY + ")";
    }

    public int hashCode() {
        return Double.hashCode(this.relY) + (Double.hashCode(this.relX) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TermPos)) {
            return false;
        }
        TermPos termPos = (TermPos) obj;
        // Double.compare makes TermPos(0.0, 0.5) and TermPos(-0.0, 0.5) unequal.
        return Double.compare(this.relX, termPos.relX) == 0 && Double.compare(this.relY, termPos.relY) == 0;
    }
}
