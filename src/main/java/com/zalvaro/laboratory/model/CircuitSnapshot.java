/*
 * Collects branch info, node voltages and terminal-to-node numbers in insertion-ordered maps, plus
 * a closed flag that starts false.
 */
package com.zalvaro.laboratory.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 电路快照：支路信息、节点电压、端子节点映射和闭合状态。
 */
public final class CircuitSnapshot {

    private final Map<String, BranchInfo> branchMap = new LinkedHashMap<>();
    private final Map<String, Double> nodeVoltages = new LinkedHashMap<>();
    private final Map<String, Integer> terminalNodeMap = new LinkedHashMap<>();
    private boolean isClosed;

    /**
     * The getters hand out the live maps, not copies, so callers fill and read the snapshot
     * through them.
     */
    public final Map<String, BranchInfo> getBranchMap() { return branchMap; }
    public final Map<String, Double> getNodeVoltages() { return nodeVoltages; }
    public final Map<String, Integer> getTerminalNodeMap() { return terminalNodeMap; }
    public final boolean isClosed() { return isClosed; }
    public final void setClosed(boolean v) { this.isClosed = v; }
}
