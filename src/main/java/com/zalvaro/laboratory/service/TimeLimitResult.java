/*
 * Immutable pair of an encrypted time-limit string and a count of allowed categories, compared and
 * hashed on both.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

public final class TimeLimitResult {
    public final String encryptedTimeLimit;
    public final int allowedCategoryCount;

    /**
     * There is no null check here: equals tolerates a null string, but hashCode calls
     * encryptedTimeLimit.hashCode() and so needs it to be non-null.
     */
    public TimeLimitResult(String encryptedTimeLimit, int allowedCategoryCount) {
        this.encryptedTimeLimit = encryptedTimeLimit;
        this.allowedCategoryCount = allowedCategoryCount;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof TimeLimitResult) {
            TimeLimitResult result = (TimeLimitResult) other;

            String limit = result.encryptedTimeLimit;

            // The string is compared first, and a mismatch returns false before the count is
            // checked.
            if (!Intrinsics.areEqual(this.encryptedTimeLimit, limit)) {
                return false;
            }
            return this.allowedCategoryCount == result.allowedCategoryCount;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int limitHash = this.encryptedTimeLimit.hashCode();
        int count = this.allowedCategoryCount;

        // Example: limit "a" (97) and count 2 give 97 * 31 + 2 = 3009.
        return Integer.hashCode(count) + (limitHash * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("TimeLimitResult(encryptedTimeLimit=");
        sb.append(this.encryptedTimeLimit);
        sb.append(", allowedCategoryCount=");
        sb.append(this.allowedCategoryCount);
        sb.append(")");
        return sb.toString();
    }
}
