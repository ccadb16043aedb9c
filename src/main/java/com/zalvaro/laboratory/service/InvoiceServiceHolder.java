/*
 * Lazily builds one shared instance from InvoiceServiceFactory on first access, with synchronized
 * initialization.
 */
package com.zalvaro.laboratory.service;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class InvoiceServiceHolder {
    public static final Lazy instanceLazy = LazyKt.lazy(InvoiceServiceFactory.INSTANCE);
}
