/*
 * Immutable pair of an order number and its code URL, with value equality and hashing over both
 * strings.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

/**
 * Order number with its code URL. Both values are null-checked in the constructor.
 */
public final class PcOrder {
    public final String orderNo;
    public final String codeUrl;

    /**
     * Rejecting nulls before assignment lets hashCode call both string hashCode methods without
     * guards.
     */
    public PcOrder(String orderNo, String codeUrl) {
        Intrinsics.checkNotNullParameter(orderNo, "orderNo");
        Intrinsics.checkNotNullParameter(codeUrl, "codeUrl");

        this.orderNo = orderNo;
        this.codeUrl = codeUrl;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof PcOrder) {
            // The order number is compared first, and the URL is examined only when the order
            // numbers match.
            String orderno = ((PcOrder) other).orderNo;
            if (Intrinsics.areEqual(this.orderNo, orderno)) {
                String codeurl = ((PcOrder) other).codeUrl;
                if (Intrinsics.areEqual(this.codeUrl, codeurl)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int orderHash = this.orderNo.hashCode();
        int hash = orderHash * 31;
        // Example: orderNo "a" (97) and codeUrl "b" (98) give 97 * 31 + 98 = 3105.
        return hash + this.codeUrl.hashCode();
    }

    /**
     * Prints both values in full, so the code URL appears in any log of this object.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PcOrder(orderNo=");
        sb.append(this.orderNo);
        sb.append(", codeUrl=");
        sb.append(this.codeUrl);
        sb.append(")");
        return sb.toString();
    }
}
