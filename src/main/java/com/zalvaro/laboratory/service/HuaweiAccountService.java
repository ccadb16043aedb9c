package com.zalvaro.laboratory.service;

import androidx.security.crypto.EncryptedSharedPreferences;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.zalvaro.laboratory.model.BoundAccount;
import com.zalvaro.laboratory.security.SecureStorageManager;
import com.zalvaro.laboratory.ui.MainActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.Continuation;
import kotlin.reflect.w_2;

import kotlinx.coroutines.J_2;

import locator.ServiceLocator;

public final class HuaweiAccountService {
    public static final Lazy instanceLazy = LazyKt.lazy(HuaweiAccountService$Companion$instance$2.INSTANCE);

    /**
     * Cached sign-in info. It is served only while the current time is before
     * accountInfoExpiresAt, in milliseconds.
     */
    public HuaweiAccountInfo accountInfo;
    public long accountInfoExpiresAt;
    /**
     * Restored from the "bound_account" entry in secure storage. It is null if restoring fails.
     */
    public HuaweiAccountInfo boundAccountInfo;

    // Returns null when either the union ID or the open ID is missing.
    public static final HuaweiAccountInfo toAccountInfo(HuaweiAccountService service, AuthHuaweiId huaweiId) {
        String unionId = huaweiId.getUnionId();
        if (unionId == null) {
            unionId = "";
        }
        String openId = huaweiId.getOpenId();
        if (openId == null) {
            openId = "";
        }
        // Null ids become empty strings first, so this one length check covers both missing and
        // empty ids.
        if (unionId.length() == 0 || openId.length() == 0) {
            return null;
        }
        // isVerified is always true here, and bindTime is the moment of conversion.
        HuaweiAccountInfo accountinfo = new HuaweiAccountInfo(unionId, openId, huaweiId.getAuthorizationCode(), true, System.currentTimeMillis());
        return accountinfo;
    }

    public final void loadBoundAccount() {
        try {
            Lazy storageLazy = SecureStorageManager.instanceLazy;
            SecureStorageManager storage = ServiceLocator.getSecureStorage();
            String stored = ((EncryptedSharedPreferences) storage.getPreferences()).getString("bound_account", null);
            BoundAccount boundaccount;
            if (stored == null) {
                boundaccount = null;
            } else {
                boundaccount = (BoundAccount) storage.json.decode(BoundAccount.class, stored);
            }
            // With no stored entry, any previous boundAccountInfo is left unchanged.
            if (boundaccount == null) {
                return;
            }
            String huaweiAccountId = boundaccount.getHuaweiAccountId();
            String accountName = boundaccount.getAccountName();
            long boundAt = boundaccount.getBoundAt();
            // The stored account name fills the openId slot. The authorization code is not
            // persisted, so it is null.
            this.boundAccountInfo = new HuaweiAccountInfo(huaweiAccountId, accountName, null, true, boundAt);
        } catch (Exception e) {
            // Any read or decode failure clears the bound account instead of propagating.
            this.boundAccountInfo = null;
        }
    }

    public final Object unbindAccount(MainActivity activity, Continuation continuation) {
        return w_2.e1(J_2.b, new HuaweiAccountService$unbindAccount$2(activity, this, null), continuation);
    }
}
