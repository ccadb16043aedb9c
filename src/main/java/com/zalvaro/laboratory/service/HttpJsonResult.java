/*
 * Immutable pair of an HTTP status code and an optional untyped map body, equal when both the
 * status and the body match.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class HttpJsonResult {
    public final int status;
    public final Map body;

    public HttpJsonResult(int status, Map body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof HttpJsonResult) {
            HttpJsonResult result = (HttpJsonResult) other;

            // Status is compared first, so the costlier map comparison runs only when the codes
            // agree; Intrinsics.areEqual lets both bodies be null.
            if (this.status == result.status) {
                return Intrinsics.areEqual(this.body, result.body);
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.status) * 31;
        Map body = this.body;
        // Example: status 404 with a null body hashes to 404 * 31 = 12524.
        return hash + (body == null ? 0 : body.hashCode());
    }

    @Override
    public final String toString() {
        return "HttpJsonResult(status=" + this.status + ", body=" + this.body + ")";
    }
}
