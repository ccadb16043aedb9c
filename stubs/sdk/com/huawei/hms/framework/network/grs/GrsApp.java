package com.huawei.hms.framework.network.grs;

/** Stand-in for the GRS SDK's GrsApp (Huawei GRS SDK): the brand prefix and the app's own route-config name. */
public final class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    private GrsApp() {
    }

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    /** The brand folder plus separator in front of asset and preference names: the HMS brand has none, so "". */
    public String getBrand(String separator) {
        return "";
    }

    /** The route-config file the app names for itself: this app names none. */
    public String getAppConfigName() {
        return "";
    }
}
