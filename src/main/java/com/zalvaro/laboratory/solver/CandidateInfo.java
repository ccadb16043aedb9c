/*
 * Immutable pairing of a node index with an integer priority, compared and hashed by both fields,
 * so two instances with the same node and priority count as one key.
 */
package com.zalvaro.laboratory.solver;

public final class CandidateInfo {

    public final int node;

    public final int priority;

    public CandidateInfo(int node, int priority) {
        this.node = node;
        this.priority = priority;
    }

    public final String toString() {
        return "CandidateInfo(node=" + this.node + ", priority=" + this.priority + ")";
    }

    public final int hashCode() {
        // Hash is node*31 + priority: node 2 with priority 5 gives 67, while (1, 0) and (0, 31)
        // both give 31 yet stay unequal.
        return (Integer.hashCode(this.node) * 31) + Integer.hashCode(this.priority);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CandidateInfo)) {
            return false;
        }
        CandidateInfo candidateInfo = (CandidateInfo) obj;
        return this.node == candidateInfo.node && this.priority == candidateInfo.priority;
    }
}
