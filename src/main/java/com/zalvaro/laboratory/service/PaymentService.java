package com.zalvaro.laboratory.service;

import android.content.Context;

import com.huawei.hms.core.aidl.b_2;
import com.zalvaro.laboratory.security.SecureStorageManager;
import com.zalvaro.laboratory.ui.MainActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.Continuation;
import kotlin.reflect.w_2;

import kotlinx.coroutines.J_2;

import locator.ServiceLocator;

public final class PaymentService {
    public static final Lazy instanceLazy = LazyKt.lazy(PaymentService$Companion$instance$2.INSTANCE);
    public Context appContext;
    public final HuaweiAccountService accountService = (HuaweiAccountService) HuaweiAccountService.instanceLazy.getValue();

    /**
     * Returns null until initialize has set appContext.
     */
    public final Object getAccountInfo(Continuation continuation) {
        Context context = this.appContext;
        if (context == null) {
            return null;
        }
        Lazy accountServiceLazy = HuaweiAccountService.instanceLazy;
        HuaweiAccountService accountservice = this.accountService;
        // Serve the cached account info until it expires
        if (accountservice.accountInfo != null && System.currentTimeMillis() < accountservice.accountInfoExpiresAt) {
            return accountservice.accountInfo;
        }
        return w_2.e1(J_2.b, new HuaweiAccountService$getAccountInfo$2(context, accountservice, null), continuation);
    }

    public final void initialize(MainActivity context) {
        b_2.Z(context, "context");

        // Keeping the application context means this singleton does not retain the activity.
        this.appContext = context.getApplicationContext();
        // Each initialization step is best-effort; failures are ignored
        try {
            HuaweiAccountService accountservice = this.accountService;
            try {
                // This runs before storage.init below. A failure here only leaves boundAccountInfo
                // null.
                accountservice.loadBoundAccount();
            } catch (Exception e) {
            }
            // Reading the lazy forces InvoiceService to be created at this point.
            InvoiceServiceHolder.instanceLazy.getValue();
            try {
                Lazy storageLazy = SecureStorageManager.instanceLazy;
                SecureStorageManager storage = ServiceLocator.getSecureStorage();
                storage.appContext = context.getApplicationContext();
                storage.init();
            } catch (Exception e) {
            }
            EntitlementManager entitlementManager = EntitlementManager.INSTANCE;
            // Runs last, after the storage setup has either succeeded or been skipped by its own
            // catch.
            EntitlementManager.init(context);
        } catch (Exception e) {
        }
    }
}
