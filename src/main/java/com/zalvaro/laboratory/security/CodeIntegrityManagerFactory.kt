package com.zalvaro.laboratory.security

internal object CodeIntegrityManagerFactory : () -> IntegrityMonitor {
    /**
     * Each call builds a new IntegrityMonitor; nothing is cached here.
     */
    override fun invoke(): IntegrityMonitor = IntegrityMonitor()
}
