// Stand-in for com.huawei.hms.support.hwid.result.AuthHuaweiId of Huawei's account kit
// (com.huawei.hms:hwid): the signed-in account's ids.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String unionId;
    private final String openId;
    private final String authorizationCode;

    public AuthHuaweiId(String unionId, String openId, String authorizationCode) {
        this.unionId = unionId;
        this.openId = openId;
        this.authorizationCode = authorizationCode;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
