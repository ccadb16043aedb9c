/*
 * Bundles the components and nets from a circuit analysis with at most one optional message,
 * compared by value across all three.
 */
package com.zalvaro.laboratory.schematic;


import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * 电路分析结果：包含组件、网络和消息提示。
 *
 * @param comps    组件列表
 * @param nets     网络列表
 * @param message  消息提示（可为空）
 */
public final class AnalysisResult {

    public final List<TopoComp> comps;

    public final List<Net> nets;

    /**
     * Null is allowed here; equals compares it null-safely and hashCode maps it to 0.
     */
    public final AnalysisMessage message;

    public AnalysisResult(List<TopoComp> comps, List<Net> nets, AnalysisMessage message) {
        // Neither list is null-checked or copied; the references are stored as given.
        this.comps = comps;
        this.nets = nets;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AnalysisResult)) return false;
        AnalysisResult analysisResult = (AnalysisResult) obj;
        if (!Intrinsics.areEqual(this.comps, analysisResult.comps)) return false;
        if (!Intrinsics.areEqual(this.nets, analysisResult.nets)) return false;
        return Intrinsics.areEqual(this.message, analysisResult.message);
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.comps.hashCode();
        // Worked example: comps hash 1, nets hash 2 and a null message give (2 + 1*31) * 31 + 0 =
        // 1023.
        int iHashCode2 = (this.nets.hashCode() + (iHashCode * 31)) * 31;
        AnalysisMessage analysisMessage = this.message;
        return iHashCode2 + (analysisMessage == null ? 0 : analysisMessage.hashCode());
    }

    @Override
    public final String toString() {
        return "AnalysisResult(comps=" + this.comps + ", nets=" + this.nets + ", message=" + this.message + ")";
    }
}
