/*
 * Immutable account record holding a union id, an open id, an optional authorization code, a
 * verification flag and a bind time. The constructor requires both ids. equals, hashCode and
 * toString cover all five fields, and toString uses the labels unionID and openID.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

public final class HuaweiAccountInfo {
    public final String unionId;
    public final String openId;
    public final String authorizationCode;
    public final boolean isVerified;
    public final long bindTime;

    @Override
    public final int hashCode() {
        // unionId is dereferenced directly and relies on the constructor's null check; the open id
        // goes through CoordinateMapper.hashString with the running hash.
        int hash = this.unionId.hashCode() * 31;
        int combined = CoordinateMapper.hashString(this.openId, hash, 31);
        String code = this.authorizationCode;
        // authorizationCode may be null, and then it adds 0 instead of its string hash.
        int hash1 = (combined + (code == null ? 0 : code.hashCode())) * 31;
        int hash2 = (Boolean.hashCode(this.isVerified) + hash1) * 31;
        // Long.hashCode folds the high and low 32 bits together with XOR, so bindTime 5 adds 5.
        return Long.hashCode(this.bindTime) + hash2;
    }

    /**
     * Throws before any assignment when either id is null; authorizationCode is not checked.
     */
    public HuaweiAccountInfo(String unionID, String openID, String authorizationCode, boolean isVerified, long bindTime) {
        Intrinsics.checkNotNullParameter(unionID, "unionID");
        Intrinsics.checkNotNullParameter(openID, "openID");

        this.unionId = unionID;
        this.openId = openID;
        this.authorizationCode = authorizationCode;
        this.isVerified = isVerified;
        this.bindTime = bindTime;
    }

    /**
     * Compares the fields in declaration order and stops at the first mismatch; a null
     * authorization code equals only another null.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof HuaweiAccountInfo) {
            HuaweiAccountInfo other = (HuaweiAccountInfo) obj;
            String str = other.unionId;
            if (Intrinsics.areEqual(this.unionId, str)) {
                str = other.openId;
                if (Intrinsics.areEqual(this.openId, str)) {
                    str = other.authorizationCode;
                    if (Intrinsics.areEqual(this.authorizationCode, str)) {
                        boolean verified = other.isVerified;
                        if (this.isVerified == verified) {
                            return this.bindTime == other.bindTime;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HuaweiAccountInfo(unionID=");
        sb.append(this.unionId);
        sb.append(", openID=");
        sb.append(this.openId);
        sb.append(", authorizationCode=");
        sb.append(this.authorizationCode);
        sb.append(", isVerified=");
        sb.append(this.isVerified);
        sb.append(", bindTime=");
        sb.append(this.bindTime);
        sb.append(")");
        return sb.toString();
    }
}
