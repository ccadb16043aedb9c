/*
 * Holds one component's id, name and a growable list of measured points, with value equality over
 * all three fields.
 */
package com.zalvaro.laboratory.manager;

import util.CoordinateMapper;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个组件的记录。
 * @param compId   组件 ID
 * @param compName 组件名称
 * @param points   点列表
 */
public final class ComponentRecord {

    public final int compId;

    public final String compName;

    public final List<DataPoint> points;

    public ComponentRecord(int compId, String compName) {
        this.compId = compId;
        this.compName = compName;
        // The list starts empty and stays mutable through the public field.
        this.points = new ArrayList();
    }

    @Override
    public final int hashCode() {
        // The hash draws on points, compName and compId, the same fields equals compares. Because
        // points is a mutable list, the hash changes whenever a point is added or removed.
        return points.hashCode() + CoordinateMapper.hashString(compName, Integer.hashCode(compId) * 31, 31);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ComponentRecord)) return false;
        ComponentRecord componentRecord = (ComponentRecord) obj;
        if (this.compId != componentRecord.compId) return false;
        if (!Intrinsics.areEqual(this.compName, componentRecord.compName)) return false;
        return Intrinsics.areEqual(this.points, componentRecord.points);
    }

    @Override
    public final String toString() {
        return "ComponentRecord(compId=" + this.compId + ", compName=" + this.compName + ", points=" + this.points + ")";
    }
}
