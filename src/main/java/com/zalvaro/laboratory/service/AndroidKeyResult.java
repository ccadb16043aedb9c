/*
 * Immutable value holder that pairs an encrypted key string with an expiry time in milliseconds,
 * and compares and hashes on both fields.
 */
package com.zalvaro.laboratory.service;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidKeyResult {
    public final String encryptedKey;
    public final long expireAtMs;

    public AndroidKeyResult(String encryptedKey, long expireAtMs) {
        this.encryptedKey = encryptedKey;
        this.expireAtMs = expireAtMs;
    }

    /**
     * Intrinsics.areEqual treats two null keys as equal, so equals accepts nulls; hashCode,
     * however, calls encryptedKey.hashCode() and so needs a non-null key.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof AndroidKeyResult) {
            AndroidKeyResult result = (AndroidKeyResult) other;

            String key = result.encryptedKey;

            if (!Intrinsics.areEqual(this.encryptedKey, key)) {
                return false;
            }
            return this.expireAtMs == result.expireAtMs;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int keyHash = this.encryptedKey.hashCode();
        long expireAt = this.expireAtMs;

        // Example: key "a" (hash 97) and expireAtMs 5 give 5 + 97 * 31 = 3012.
        return Long.hashCode(expireAt) + (keyHash * 31);
    }

    @Override
    public final String toString() {
        return "AndroidKeyResult(encryptedKey=" + this.encryptedKey + ", expireAtMs=" + this.expireAtMs + ")";
    }
}
