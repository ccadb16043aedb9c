/*
 * Singleton entry point for payment setup and account lookup. initialize must run first. It keeps
 * the application context, restores the bound account, forces InvoiceService into being, points
 * secure storage at the context and initializes it, then starts EntitlementManager, with each step
 * tolerating failure. getAccountInfo serves HuaweiAccountService's cached info while it is fresh
 * and otherwise runs GetAccountInfoBody on the IO dispatcher.
 */
package com.zalvaro.laboratory.service

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import locator.ServiceLocator

class PaymentService {
    companion object {
        @JvmField val instanceLazy: Lazy<PaymentService> = lazy(PaymentServiceFactory)

        val instance: PaymentService get() = instanceLazy.value
    }

    @JvmField var appContext: Context? = null
    /**
     * Reading the Lazy here ties this service to the one HuaweiAccountService instance for its
     * whole lifetime.
     */
    @JvmField val accountService: HuaweiAccountService = HuaweiAccountService.instanceLazy.value

    /**
     * Returns null until initialize has set appContext.
     */
    suspend fun getAccountInfo(): HuaweiAccountInfo? {
        val context = appContext ?: return null
        val accountservice = accountService
        // Serve the cached account info until it expires
        if (accountservice.accountInfo != null && System.currentTimeMillis() < accountservice.accountInfoExpiresAt) {
            return accountservice.accountInfo
        }
        // A miss covers both an empty cache and an expired one, including accountInfoExpiresAt
        // still at 0.
        return withContext(Dispatchers.IO) { GetAccountInfoBody(context, accountservice)() }
    }

    fun initialize(context: Context) {
        // Keeping the application context means this singleton does not retain the activity.
        appContext = context.applicationContext
        // Each initialization step is best-effort; failures are ignored
        try {
            val accountservice = accountService
            try {
                // This runs before storage.initialize below. A failure here only leaves
                // boundAccountInfo null.
                accountservice.loadBoundAccount()
            } catch (e: Exception) {
            }
            // Reading the lazy forces InvoiceService to be created at this point.
            InvoiceServiceHolder.instanceLazy.value
            try {
                val storage = ServiceLocator.getSecureStorage()
                storage.appContext = context.applicationContext
                storage.initialize()
            } catch (e: Exception) {
            }
            // Runs last, after the storage setup has either succeeded or been skipped by its own
            // catch.
            EntitlementManager.init(context)
        } catch (e: Exception) {
        }
    }
}
