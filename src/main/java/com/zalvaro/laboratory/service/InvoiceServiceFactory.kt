package com.zalvaro.laboratory.service

/** Constructs a fresh [InvoiceService]. */
object InvoiceServiceFactory : () -> InvoiceService {
    /**
     * Each call returns a new instance, so callers share no state.
     */
    override fun invoke(): InvoiceService = InvoiceService()
}
