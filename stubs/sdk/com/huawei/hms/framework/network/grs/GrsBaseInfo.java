package com.huawei.hms.framework.network.grs;

import android.content.Context;

import java.util.Locale;

/** Stand-in for the GRS SDK's GrsBaseInfo (Huawei GRS SDK): the route query's key and timeout. */
public class GrsBaseInfo {
    /** The key of this app's cached routes: the service country (the device locale's) and the package name. */
    public String getGrsParasKey(boolean withSerCountry, boolean withAppName, Context context) {
        return (withSerCountry ? Locale.getDefault().getCountry() : "") + (withAppName ? context.getPackageName() : "");
    }

    /** Seconds a route query may take. */
    public int getQueryTimeout() {
        return 10;
    }
}
