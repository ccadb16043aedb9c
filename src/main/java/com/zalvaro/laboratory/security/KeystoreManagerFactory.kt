/*
 * A no-argument function object that constructs KeystoreManager, usable directly as a lazy
 * initializer.
 */
package com.zalvaro.laboratory.security

internal object KeystoreManagerFactory : () -> KeystoreManager {
    /**
     * Each call builds a new KeystoreManager; nothing is cached here.
     */
    override fun invoke(): KeystoreManager = KeystoreManager()
}
