package com.zalvaro.laboratory.service

/** Constructs a fresh [PaymentService] instance. */
object PaymentServiceFactory : () -> PaymentService {
    /**
     * Each call returns a new instance, so callers share no state.
     */
    override fun invoke(): PaymentService = PaymentService()
}
