/*
 * Identity record for a device: a required device id, a base64 public key and an order number. The
 * order number is the only field that can change after construction, yet it takes part in equals
 * and hashCode.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import util.CoordinateMapper;

public final class PcIdentity {
    public final String deviceId;
    public final String publicKeyBase64;
    /**
     * Changing this while the object sits in a hash-based set, or is used as a map key, changes
     * its hash, so later lookups would miss it.
     */
    public String orderNo;

    @Override
    public final int hashCode() {
        // deviceId is dereferenced directly; the constructor's null check keeps this from failing.
        int hash = this.deviceId.hashCode() * 31;
        int combined = CoordinateMapper.hashString(this.publicKeyBase64, hash, 31);
        String order = this.orderNo;
        // A null order number contributes 0.
        return combined + (order == null ? 0 : order.hashCode());
    }

    public PcIdentity(String deviceId, String publicKeyBase64, String orderNo) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");

        this.deviceId = deviceId;
        this.publicKeyBase64 = publicKeyBase64;
        this.orderNo = orderNo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PcIdentity) {
            PcIdentity other = (PcIdentity) obj;
            String str = other.deviceId;
            if (Intrinsics.areEqual(this.deviceId, str)) {
                str = other.publicKeyBase64;
                if (Intrinsics.areEqual(this.publicKeyBase64, str)) {
                    str = other.orderNo;
                    if (Intrinsics.areEqual(this.orderNo, str)) {
                        return true;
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
        return "PcIdentity(deviceId=" + this.deviceId + ", publicKeyBase64=" + this.publicKeyBase64 + ", orderNo=" + this.orderNo + ")";
    }
}
