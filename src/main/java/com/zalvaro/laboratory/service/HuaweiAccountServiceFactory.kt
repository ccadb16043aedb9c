/*
 * Acts as a no-argument function producing HuaweiAccountService instances.
 */
package com.zalvaro.laboratory.service

/** Constructs a fresh [HuaweiAccountService]. */
object HuaweiAccountServiceFactory : () -> HuaweiAccountService {
    /**
     * Each call constructs a new, separate instance.
     */
    override fun invoke(): HuaweiAccountService = HuaweiAccountService()
}
