/*
 * Immutable result of a reward claim: a success flag, a count of claimed minutes and an optional
 * expiry string. equals and hashCode both cover all three fields, and toString builds its text
 * through shared CoordinateMapper helpers.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

public final class ClaimAnonRewardsResult {
    public final String expireTime;
    public final int claimedMinutes;
    public final boolean success;

    /**
     * The no-argument form yields the empty outcome: null expiry, zero minutes and success false.
     */
    public ClaimAnonRewardsResult() {
        this(null, 0, false);
    }

    @Override
    public final int hashCode() {
        // The seed comes from the success flag. For false, Boolean.hashCode gives 1237, so the
        // seed is 1237 * 31 = 38347 before claimedMinutes is folded in.
        int hash = Boolean.hashCode(this.success) * 31;
        int combined = CoordinateMapper.hashInt(this.claimedMinutes, hash, 31);
        String expire = this.expireTime;
        // A null expireTime contributes 0 rather than throwing.
        return combined + (expire == null ? 0 : expire.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ClaimAnonRewardsResult(success=");
        sb.append(this.success);
        sb.append(", claimedMinutes=");
        sb.append(this.claimedMinutes);
        sb.append(", expireTime=");
        return CoordinateMapper.finishWithString(sb, this.expireTime, ")");
    }

    public ClaimAnonRewardsResult(String expireTime, int claimedMinutes, boolean success) {
        this.success = success;
        this.claimedMinutes = claimedMinutes;
        this.expireTime = expireTime;
    }

    /**
     * The primitive fields are checked before the string comparison, and two null expiry strings
     * count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClaimAnonRewardsResult)) {
            return false;
        }
        ClaimAnonRewardsResult result = (ClaimAnonRewardsResult) obj;

        boolean otherSuccess = result.success;
        if (this.success != otherSuccess) {
            return false;
        }
        if (this.claimedMinutes != result.claimedMinutes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.expireTime, result.expireTime)) {
            return false;
        }
        return true;
    }
}
