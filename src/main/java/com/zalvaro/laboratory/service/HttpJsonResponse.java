/*
 * Immutable pair of an HTTP status code and an optional raw map body, with value equality over
 * both.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class HttpJsonResponse {
    public final int status;
    public final Map body;

    public HttpJsonResponse(int status, Map body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof HttpJsonResponse) {
            HttpJsonResponse response = (HttpJsonResponse) other;

            if (this.status == response.status) {
                // The bodies are compared with Map equality, so bodies with the same entries
                // match; two null bodies also match.
                return Intrinsics.areEqual(this.body, response.body);
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.status) * 31;
        Map body = this.body;
        // Example: status 200 gives 6200. A null body adds 0, and so does an empty map, so both
        // hash to 6200 even though they are not equal.
        return hash + (body == null ? 0 : body.hashCode());
    }

    @Override
    public final String toString() {
        return "HttpJsonResult(status=" + this.status + ", body=" + this.body + ")";
    }
}
