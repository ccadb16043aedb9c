/*
 * Immutable snapshot of a server validation: a validity flag, a timestamp, an optional expiry date
 * and a count of allowed categories. All four fields, the timestamp included, feed equals,
 * hashCode and toString, so two snapshots of the same answer taken at different times are not
 * equal.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class ServerValidationCache {
    public final boolean isValid;
    public final long timestamp;
    public final Date expireTime;
    public final int allowedCategoryCount;

    public ServerValidationCache(boolean isValid, long timestamp, Date expireTime, int allowedCategoryCount) {
        this.isValid = isValid;
        this.timestamp = timestamp;
        this.expireTime = expireTime;
        this.allowedCategoryCount = allowedCategoryCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerValidationCache)) {
            return false;
        }
        ServerValidationCache cache = (ServerValidationCache) obj;

        boolean valid = cache.isValid;
        if (this.isValid != valid) {
            return false;
        }
        long time = cache.timestamp;
        if (this.timestamp != time) {
            return false;
        }
        Date expire = cache.expireTime;
        if (!Intrinsics.areEqual(this.expireTime, expire)) {
            return false;
        }
        int categories = cache.allowedCategoryCount;
        if (this.allowedCategoryCount != categories) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.isValid) * 31;
        // Long.hashCode XORs the upper and lower 32-bit halves, so timestamps that differ only in
        // their high bits can still collide.
        int hash1 = (Long.hashCode(this.timestamp) + hash) * 31;
        Date date = this.expireTime;
        int hash2 = (hash1 + (date == null ? 0 : date.hashCode())) * 31;
        // Example: isValid false, timestamp 0, a null expiry and count 2 give 1237 * 31 = 38347,
        // 38347 * 31 = 1188757, 1188757 * 31 = 36851467, plus 2 = 36851469.
        return Integer.hashCode(this.allowedCategoryCount) + hash2;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ServerValidationCache(isValid=");
        sb.append(this.isValid);
        sb.append(", timestamp=");
        sb.append(this.timestamp);
        sb.append(", expireTime=");
        sb.append(this.expireTime);
        sb.append(", allowedCategoryCount=");
        sb.append(this.allowedCategoryCount);
        sb.append(")");
        return sb.toString();
    }
}
