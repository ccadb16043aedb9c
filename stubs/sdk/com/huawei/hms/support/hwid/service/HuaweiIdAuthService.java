// Stand-in for com.huawei.hms.support.hwid.service.HuaweiIdAuthService of Huawei's account kit
// (com.huawei.hms:hwid). There is no HMS Core here: the account is the one HuaweiIdAuthManager
// holds (none by default), so silent sign-in fails until a test gives one.
package com.huawei.hms.support.hwid.service;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthService {
    public HuaweiIdAuthService() {}

    /** Signs in without UI: succeeds only with an authorized account. */
    public Task<AuthHuaweiId> silentSignIn() {
        AuthHuaweiId account = HuaweiIdAuthManager.getAuthResult();
        if (account == null) return Tasks.fromException(new IllegalStateException("sign in required"));
        return Tasks.fromResult(account);
    }

    /** Revokes this app's authorization; afterwards silent sign-in fails. */
    public Task<Void> cancelAuthorization() {
        HuaweiIdAuthManager.setAuthResult(null);
        return Tasks.fromResult(null);
    }
}
