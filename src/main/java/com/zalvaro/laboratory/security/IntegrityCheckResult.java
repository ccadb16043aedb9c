/*
 * Holds an integrity verdict, the names of the flagged components and a risk level string, with
 * equality, hash and text built from all three fields.
 */
package com.zalvaro.laboratory.security;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

/**
 * 完整性校验结果
 */
public final class IntegrityCheckResult {
    /** 是否通过 */
    public final boolean isValid;

    /** 不通过的模块 */
    @NonNull
    public final List<String> tamperedComponents;

    /** 风险等级 */
    @NonNull
    public final String riskLevel;

    public IntegrityCheckResult(
            boolean isValid,
            @NonNull List<String> tamperedComponents,
            @NonNull String riskLevel) {
        this.isValid = isValid;
        // The list is kept by reference; evaluate passes in a separate copy of its working list.
        this.tamperedComponents = tamperedComponents;
        this.riskLevel = riskLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IntegrityCheckResult)) return false;
        IntegrityCheckResult that = (IntegrityCheckResult) o;
        if (isValid != that.isValid) return false;
        // equals and hashCode use the same three fields, so equal results hash alike.
        if (!Objects.equals(tamperedComponents, that.tamperedComponents)) return false;
        if (!Objects.equals(riskLevel, that.riskLevel)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(isValid);
        // The fields are declared non-null, which is why hashCode calls them directly while equals
        // goes through Objects.equals.
        result = 31 * result + tamperedComponents.hashCode();
        result = 31 * result + riskLevel.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IntegrityCheckResult(isValid=" + isValid +
                ", tamperedComponents=" + tamperedComponents +
                ", riskLevel=" + riskLevel + ")";
    }
}
