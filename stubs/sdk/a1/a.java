package a1;

import b1.g_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the GRS SDK's route cache manager (Huawei GRS SDK). */
public final class a {
    /** The URL cache: params key to service name to address key to URL, shared by every cache manager. */
    public static final Map<String, Map<String, Map<String, String>>> e = new ConcurrentHashMap<>(16);
    /** Params key to the expiry time (ms) of its cached routes. */
    public final Map<String, Long> a = new ConcurrentHashMap<>(16);
    /** The config store: cached routes under the params key, with "time" and "ETag" entries. */
    public final b_2 b;
    /** The services store. */
    public final b_2 c;
    public final g_2 d;

    public a(b_2 configPreferences, b_2 servicesPreferences, g_2 requestController) {
        this.b = configPreferences;
        this.c = servicesPreferences;
        this.d = requestController;
    }
}
