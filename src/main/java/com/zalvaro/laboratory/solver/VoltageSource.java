/*
 * Immutable voltage source between a positive and a negative node index, carrying its voltage and
 * owning component id, with equality and hashing over all four fields.
 */
package com.zalvaro.laboratory.solver;

import util.CoordinateMapper;

public final class VoltageSource {

    public final int posNode;

    public final int negNode;

    public final double voltage;

    public final int compId;

    /**
     * Values are stored exactly as given; nothing checks that posNode and negNode differ or that
     * voltage is finite.
     */
    public VoltageSource(int posNode, int negNode, double voltage, int compId) {
        this.posNode = posNode;
        this.negNode = negNode;
        this.voltage = voltage;
        this.compId = compId;
    }

    public final String toString() {
        return CoordinateMapper.finishWithInt(new StringBuilder("VoltageSource(posNode=").append(this.posNode)
                .append(", negNode=").append(this.negNode).append(", voltage=").append(this.voltage)
                .append(", compId="), this.compId, ")");
    }

    public final int hashCode() {
        int hash = Integer.hashCode(this.posNode) * 31;
        int withNegNode = CoordinateMapper.hashInt(this.negNode, hash, 31);
        int withVoltage = CoordinateMapper.hashDouble(this.voltage, withNegNode, 31);
        return Integer.hashCode(this.compId) + withVoltage;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VoltageSource)) {
            return false;
        }
        VoltageSource voltageSource = (VoltageSource) obj;
        // Double.compare on voltage treats NaN as equal to itself and keeps 0.0 and -0.0 apart,
        // unlike ==.
        return this.posNode == voltageSource.posNode && this.negNode == voltageSource.negNode && Double.compare(this.voltage, voltageSource.voltage) == 0 && this.compId == voltageSource.compId;
    }
}
