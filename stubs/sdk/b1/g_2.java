package b1;

import app.grs.GrsClientManager;
import app.grs.ResultListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Stand-in for the GRS SDK's request controller (Huawei GRS SDK). One route query runs per params key until c
 * drops it. The GRS server cannot be had here: the query is answered from the route config loaded for the
 * package, so the timeout bounds nothing.
 */
public final class g_2 {
    private static final Map<String, Future<?>> requests = new ConcurrentHashMap<>(16);

    /** Drops the query of this params key, so the next b asks again. */
    public static void c(String grsParasKey) {
        requests.remove(grsParasKey);
    }

    /** Queries the routes of serviceName, or of the stored service list when it is null, into the URL cache. */
    public Future<?> b(e.g_2 request, String serviceName, ResultListener listener, a1.b_2 servicesPreferences, int timeout) {
        String serviceList = serviceName != null ? serviceName : servicesPreferences.a("services", "");
        return requests.computeIfAbsent(request.b.getGrsParasKey(true, true, request.a), key -> GrsClientManager.executor.submit(() -> {
            c_2 response = new c_2(request.routes(serviceList));
            a1.a.e.put(key, response.a);
            if (listener != null) {
                listener.onResult(response);
            }
        }));
    }
}
