/*
 * Immutable server answer on entitlement: a validity flag, an optional expiry date and a count of
 * allowed categories. equals and hashCode cover all three fields, and toString finishes its text
 * through a CoordinateMapper helper.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

import java.util.Date;

public final class ServerEntitlementResult {
    public final boolean isValid;
    public final Date expireTime;
    public final int allowedCategoryCount;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ServerEntitlementResult(isValid=");
        sb.append(this.isValid);
        sb.append(", expireTime=");
        sb.append(this.expireTime);
        sb.append(", allowedCategoryCount=");
        return CoordinateMapper.finishWithInt(sb, this.allowedCategoryCount, ")");
    }

    public ServerEntitlementResult(boolean isValid, Date expireTime, int allowedCategoryCount) {
        this.isValid = isValid;
        this.expireTime = expireTime;
        this.allowedCategoryCount = allowedCategoryCount;
    }

    /**
     * Checks the fields in declaration order and returns false at the first difference.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerEntitlementResult)) {
            return false;
        }
        ServerEntitlementResult result = (ServerEntitlementResult) obj;

        boolean valid = result.isValid;
        if (this.isValid != valid) {
            return false;
        }
        Date expire = result.expireTime;
        // Two null expiry dates count as equal; otherwise Date equality compares the millisecond
        // instants.
        if (!Intrinsics.areEqual(this.expireTime, expire)) {
            return false;
        }
        int categories = result.allowedCategoryCount;
        if (this.allowedCategoryCount != categories) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.isValid) * 31;
        Date date = this.expireTime;
        int hash1 = (hash + (date == null ? 0 : date.hashCode())) * 31;
        // Example: isValid true, a null expiry and count 3 give 1231 * 31 = 38161, then 38161 * 31
        // = 1182991, plus 3 = 1182994.
        return Integer.hashCode(this.allowedCategoryCount) + hash1;
    }
}
