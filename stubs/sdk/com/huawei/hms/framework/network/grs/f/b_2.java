package com.huawei.hms.framework.network.grs.f;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the GRS SDK's local-manager proxy (Huawei GRS SDK): one loaded route-config manager per package. */
public final class b_2 {
    /** Package name to its proxy; a package is loaded once. */
    public static final Map<String, b_2> b = new ConcurrentHashMap<>(16);
    public a a;

    public static b_2 a(String packageName) {
        return b.get(packageName);
    }
}
