/*
 * Value pairing a net id with the list of pins connected to it, with equality and hash over both.
 */
package com.zalvaro.laboratory.schematic;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;


public final class Net {
    public final int    netId;
    public final List<Pin> pins;

    public Net(int netId, List<Pin> pins) {
        this.netId = netId;
        // The list is stored as given, so later changes to it change this net's equals and
        // hashCode.
        this.pins  = pins;
    }

    public String toString() {
        return "Net(id=" + this.netId + ", pins=" + this.pins + ")";
    }

    public int hashCode() {
        return this.pins.hashCode() + (Integer.hashCode(this.netId) * 31);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Net)) {
            return false;
        }
        Net net = (Net) obj;
        // List equality is ordered, so the same pins in a different order make unequal nets.
        return this.netId == net.netId && Intrinsics.areEqual(this.pins, net.pins);
    }
}
