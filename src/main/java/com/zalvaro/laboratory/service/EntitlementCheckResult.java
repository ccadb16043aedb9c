/*
 * Immutable summary of an entitlement check: a required status, an optional expiry date and
 * account id, a restriction flag and a count of allowed categories. All five fields take part in
 * equals, hashCode and toString, so two results are equal only when every field matches.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

import java.util.Date;

/**
 * Combined entitlement outcome. Only status is null-checked; expireTime and accountId may be
 * null.
 */
public final class EntitlementCheckResult {
    /**
     * Never null, because the constructor rejects a null status before any field is assigned.
     */
    public final EntitlementStatus status;
    public final Date expireTime;
    public final String accountId;
    public final boolean isRestricted;
    public final int allowedCategoryCount;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("EntitlementCheckResult(status=");
        sb.append(this.status);
        sb.append(", expireTime=");
        sb.append(this.expireTime);
        sb.append(", accountId=");
        sb.append(this.accountId);
        sb.append(", isRestricted=");
        sb.append(this.isRestricted);
        sb.append(", allowedCategoryCount=");
        return CoordinateMapper.finishWithInt(sb, this.allowedCategoryCount, ")");
    }

    public EntitlementCheckResult(EntitlementStatus status, Date expireTime, String accountId, boolean isRestricted, int allowedCategoryCount) {
        // Failing here at construction lets hashCode call status.hashCode() without a null guard.
        Intrinsics.checkNotNullParameter(status, "status");

        this.status = status;
        this.expireTime = expireTime;
        this.accountId = accountId;
        this.isRestricted = isRestricted;
        this.allowedCategoryCount = allowedCategoryCount;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntitlementCheckResult)) {
            return false;
        }
        EntitlementCheckResult result = (EntitlementCheckResult) obj;

        // Reference comparison is enough for enum constants, since each constant exists only once.
        if (this.status != result.status) {
            return false;
        }
        Date expire = result.expireTime;
        if (!Intrinsics.areEqual(this.expireTime, expire)) {
            return false;
        }
        String account = result.accountId;
        if (!Intrinsics.areEqual(this.accountId, account)) {
            return false;
        }
        boolean restricted = result.isRestricted;
        if (this.isRestricted != restricted) {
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
        // Enum hashCode is identity-based, so this hash can differ between JVM runs and should not
        // be persisted.
        int hash = this.status.hashCode() * 31;
        Date expire = this.expireTime;
        int hash1 = (hash + (expire == null ? 0 : expire.hashCode())) * 31;
        String account = this.accountId;
        int hash2 = (hash1 + (account != null ? account.hashCode() : 0)) * 31;
        // The restriction flag contributes 1231 when true and 1237 when false, before the last
        // multiply by 31 and the addition of the category count.
        int hash3 = (Boolean.hashCode(this.isRestricted) + hash2) * 31;
        return Integer.hashCode(this.allowedCategoryCount) + hash3;
    }
}
