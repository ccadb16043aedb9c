/*
 * Immutable measurement sample of time, current, voltage and power, compared field by field.
 */
package com.zalvaro.laboratory.manager;

import util.CoordinateMapper;

/**
 * 测量数据点。
 * @param time    时间
 * @param current 电流
 * @param voltage 电压
 * @param power   功率
 */
public final class DataPoint {

    public final double time;

    public final double current;

    public final double voltage;

    public final double power;

    @Override
    public final int hashCode() {
        // Starts from time, folds in current and voltage through CoordinateMapper helpers and adds
        // power last, the same fields and order that equals checks.
        return Double.hashCode(this.power) + CoordinateMapper.hashDouble(this.voltage, CoordinateMapper.hashDouble(this.current, Double.hashCode(this.time) * 31, 31), 31);
    }

    public DataPoint(double time, double current, double voltage, double power) {
        this.time = time;
        this.current = current;
        this.voltage = voltage;
        this.power = power;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DataPoint)) return false;
        DataPoint other = (DataPoint) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so a point
        // with current 0.0 does not equal an otherwise identical one with current -0.0.
        if (Double.compare(this.time, other.time) != 0) return false;
        if (Double.compare(this.current, other.current) != 0) return false;
        if (Double.compare(this.voltage, other.voltage) != 0) return false;
        return Double.compare(this.power, other.power) == 0;
    }

    @Override
    public final String toString() {
        return "DataPoint(time=" + this.time + ", current=" + this.current + ", voltage=" + this.voltage + ", power=" + this.power + ")";
    }
}
