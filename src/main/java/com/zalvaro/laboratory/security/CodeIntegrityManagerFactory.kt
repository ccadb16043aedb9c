package com.zalvaro.laboratory.security

internal object CodeIntegrityManagerFactory : () -> CodeIntegrityManager {
    /**
     * Each call builds a new CodeIntegrityManager; nothing is cached here.
     */
    override fun invoke(): CodeIntegrityManager = CodeIntegrityManager()
}
