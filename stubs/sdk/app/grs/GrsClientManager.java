package app.grs;

import android.content.Context;

import b1.g_2;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import h.i_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the GRS SDK's client manager (Huawei GRS SDK): it runs its GrsInitTask on the executor, and the
 * task fills in the stores and request objects. init gives the task's result.
 */
public final class GrsClientManager {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** elapsedRealtime of the last pruning of stale preference entries; 0 before the first. */
    public static long lastClearTime;
    public final Context context;
    public final GrsBaseInfo grsBaseInfo;
    public final Future<?> init;
    public g_2 requestController;
    public a1.b_2 configPreferences;
    public a1.b_2 servicesPreferences;
    public a1.a cacheManager;
    public i_2 grsDelegate;

    public GrsClientManager(Context context, GrsBaseInfo grsBaseInfo) {
        this.context = context;
        this.grsBaseInfo = grsBaseInfo;
        this.init = executor.submit(new GrsInitTask(this, context, grsBaseInfo));
    }
}
