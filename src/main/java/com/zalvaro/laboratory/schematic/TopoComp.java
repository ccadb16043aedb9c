/*
 * Immutable description of one placed component: its id, the circuit nodes on terminals A to E,
 * its symbol type, label and name, its original coordinates, and an optional switch state, slider
 * percentage and terminal count. A and B are primitive ints, while C, D and E are nullable, and
 * TerminalLayouts.labelledNodes reads them all, skipping null or negative values. equals and
 * hashCode cover all fourteen fields, so two components are equal only when every field matches.
 */
package com.zalvaro.laboratory.schematic;

import util.CoordinateMapper;
import kotlin.jvm.internal.Intrinsics;


public final class TopoComp {

    public final int                id;
    public final int                nodeA, nodeB;
    public final Integer            nodeC, nodeD, nodeE;
    public final SymbolType         symbolType;
    public final String             label;
    public final String             name;
    public final double             origX, origY;
    /**
     * switchState and sliderPercent may be null; a null hashes as 0 and equals only another null.
     */
    public final Integer            switchState;
    public final Double             sliderPercent;
    public final int                xnTerminalCount;


    public TopoComp(int id, int nodeA, int nodeB, Integer nodeC, Integer nodeD, Integer nodeE, SymbolType symbolType, String label, String name, double origX, double origY, Integer switchState, Double sliderPercent, int xnTerminalCount) {
        this.id = id;
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        this.nodeC = nodeC;
        this.nodeD = nodeD;
        this.nodeE = nodeE;
        this.symbolType = symbolType;
        this.label = label;
        this.name = name;
        this.origX = origX;
        this.origY = origY;
        this.switchState = switchState;
        this.sliderPercent = sliderPercent;
        this.xnTerminalCount = xnTerminalCount;
    }

    public String toString() {
        return CoordinateMapper.finishWithInt(new StringBuilder("TopoComp(id=").append(this.id).append(", nodeA=").append(this.nodeA)
                .append(", nodeB=").append(this.nodeB).append(", nodeC=").append(this.nodeC).append(", nodeD=")
                .append(this.nodeD).append(", nodeE=").append(this.nodeE).append(", symbolType=").append(this.symbolType)
                .append(", label=").append(this.label).append(", name=").append(this.name).append(", origX=")
                .append(this.origX).append(", origY=").append(this.origY).append(", switchState=")
                .append(this.switchState).append(", sliderPercent=").append(this.sliderPercent)
                .append(", xnTerminalCount="), this.xnTerminalCount, ")");
    }

    public int hashCode() {
        // The hash folds the fields in declaration order, multiplying the running value by 31
        // before each addition; null Integer and Double fields contribute 0.
        int c = CoordinateMapper.hashInt(this.nodeB, CoordinateMapper.hashInt(this.nodeA, Integer.hashCode(this.id) * 31, 31), 31);
        Integer num = this.nodeC;
        int i = 0;
        int hashCode = (c + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.nodeD;
        int hashCode2 = (hashCode + (num2 == null ? 0 : num2.hashCode())) * 31;
        Integer num3 = this.nodeE;
        // symbolType.hashCode() is called directly, so symbolType must be non-null before hashing,
        // even though equals compares it with == and accepts null.
        int hashCode3 = (CoordinateMapper.hashDouble(this.origY, CoordinateMapper.hashDouble(this.origX, CoordinateMapper.hashString(this.name, CoordinateMapper.hashString(this.label, (this.symbolType.hashCode() + ((hashCode2 + (num3 == null ? 0 : num3.hashCode())) * 31)) * 31, 31), 31), 31), 31) + (this.switchState == null ? 0 : this.switchState.hashCode())) * 31;
        Double d = this.sliderPercent;
        if (d != null) {
            i = d.hashCode();
        }
        // xnTerminalCount is added last, with no further multiply.
        return ((hashCode3 + i) * 31) + Integer.hashCode(this.xnTerminalCount);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopoComp)) {
            return false;
        }
        TopoComp topoComp = (TopoComp) obj;
        // Doubles go through Double.compare, so origX 0.0 and -0.0 differ. Boxed fields go through
        // Intrinsics.areEqual, so a sliderPercent of null versus 50.0 is unequal, while null
        // versus null is equal.
        return this.id == topoComp.id && this.nodeA == topoComp.nodeA && this.nodeB == topoComp.nodeB && Intrinsics.areEqual(this.nodeC, topoComp.nodeC) && Intrinsics.areEqual(this.nodeD, topoComp.nodeD) && Intrinsics.areEqual(this.nodeE, topoComp.nodeE) && this.symbolType == topoComp.symbolType && Intrinsics.areEqual(this.label, topoComp.label) && Intrinsics.areEqual(this.name, topoComp.name) && Double.compare(this.origX, topoComp.origX) == 0 && Double.compare(this.origY, topoComp.origY) == 0 && Intrinsics.areEqual(this.switchState, topoComp.switchState) && Intrinsics.areEqual(this.sliderPercent, topoComp.sliderPercent) && this.xnTerminalCount == topoComp.xnTerminalCount;
    }
}
