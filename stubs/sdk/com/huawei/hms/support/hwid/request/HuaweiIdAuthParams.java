// Stand-in for com.huawei.hms.support.hwid.request.HuaweiIdAuthParams of Huawei's account kit
// (com.huawei.hms:hwid): the sign-in request. The stand-in's sign-in needs none of its scopes.
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParams {
    HuaweiIdAuthParams() {}
}
