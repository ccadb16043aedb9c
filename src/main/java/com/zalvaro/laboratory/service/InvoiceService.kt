package com.zalvaro.laboratory.service

/** Invoice service; created at startup by PaymentService.initialize, with nothing called on it yet. */
class InvoiceService
