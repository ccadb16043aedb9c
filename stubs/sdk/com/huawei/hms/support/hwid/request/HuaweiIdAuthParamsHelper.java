// Stand-in for com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper of Huawei's account kit
// (com.huawei.hms:hwid): builds HuaweiIdAuthParams.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParamsHelper {
    public HuaweiIdAuthParamsHelper() {}

    /** Asks for the profile (ids, name). */
    public HuaweiIdAuthParamsHelper setProfile() {
        // Nothing is recorded in this stub, unlike the account kit, where the built params then
        // ask for the profile scope.
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams();
    }
}
