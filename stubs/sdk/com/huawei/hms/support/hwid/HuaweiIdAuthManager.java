// Stand-in for com.huawei.hms.support.hwid.HuaweiIdAuthManager of Huawei's account kit
// (com.huawei.hms:hwid), which is served only from Huawei's own repository. It holds the account
// this app is authorized with: none by default; a test may give one with setAuthResult.
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public final class HuaweiIdAuthManager {
    private static volatile AuthHuaweiId authorized;

    private HuaweiIdAuthManager() {}

    /** The authorized account, or null. */
    public static AuthHuaweiId getAuthResult() {
        return authorized;
    }

    /** Gives (or, with null, takes away) the authorized account. */
    public static void setAuthResult(AuthHuaweiId account) {
        authorized = account;
    }

    public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService();
    }

    /** The result of the sign-in screen: there is none here, so only an authorized account passes. */
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        // The Intent is never read in this stub, unlike the account kit, which parses the sign-in
        // activity's result from it.
        AuthHuaweiId account = authorized;
        if (account == null) return Tasks.fromException(new IllegalStateException("sign in cancelled"));
        return Tasks.fromResult(account);
    }
}
