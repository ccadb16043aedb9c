/*
 * Supplies a new SecureStorageManager on every call, with no caching.
 */
package com.zalvaro.laboratory.security

internal object SecureStorageManagerFactory : () -> SecureStorageManager {
    override fun invoke(): SecureStorageManager {
        return SecureStorageManager()
    }
}
