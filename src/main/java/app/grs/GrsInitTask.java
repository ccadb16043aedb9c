/*
 * Prepares the owner's preference, cache, request and delegate objects, then runs four steps in a
 * fixed order. It loads the local route configuration once per package name, merges the scanned
 * service set into the stored "services" value, prunes stale cached entries at most about once a
 * day, and seeds the in-memory URL cache for the given base info. Every later step reads the owner
 * fields assigned at the start, so those assignments must come first. The per-package registry,
 * the cache map a1.a.e and GrsClientManager.lastClearTime are static, so their state is shared by
 * every task in the process. call returns Boolean.TRUE whenever it completes and declares
 * JSONException.
 */
package app.grs;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import b1.g_2;

import com.huawei.hms.framework.common.AssetsUtil;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.PLSharedPreferences;
import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import h.i_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GrsInitTask implements Callable {
    public final GrsClientManager owner;
    public final Context context;
    public final GrsBaseInfo baseInfo;

    /**
     * The constructor only stores its arguments. All of the work happens in call.
     */
    public GrsInitTask(GrsClientManager owner, Context context, GrsBaseInfo grsBaseInfo) {
        this.owner = owner;
        this.context = context;
        this.baseInfo = grsBaseInfo;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws JSONException {
        // Construction order matters here. The cache manager takes both preference objects and the
        // request controller, and the delegate takes the cache manager. Each preference name is
        // built from the brand joined by "_" plus a fixed suffix.
        this.owner.requestController = new g_2();
        this.owner.configPreferences = new a1.b_2(this.context, GrsApp.getInstance().getBrand("_") + "share_pre_grs_conf_");
        this.owner.servicesPreferences = new a1.b_2(this.context, GrsApp.getInstance().getBrand("_") + "share_pre_grs_services_");
        this.owner.cacheManager = new a1.a(this.owner.configPreferences, this.owner.servicesPreferences, this.owner.requestController);
        this.owner.grsDelegate = new i_2(this.owner.grsBaseInfo, this.owner.cacheManager, this.owner.requestController, this.owner.servicesPreferences, 12);
        String packageName = this.context.getPackageName();
        // A null lookup means that no proxy is registered for this package yet. The proxy is
        // stored at the end of this block, so later calls for the same package skip the file
        // loading.
        if (com.huawei.hms.framework.network.grs.f.b_2.a(packageName) == null) {
            // Load the local route configuration files once per package.
            com.huawei.hms.framework.network.grs.f.b_2 localManagerProxy = new com.huawei.hms.framework.network.grs.f.b_2();
            long startTime = System.currentTimeMillis();
            String configFileListContent = GrsUtils.getConfigContent(this.context, "grs_route_config_files_list.txt");
            Logger.i("LocalManagerProxy", "Io.getConfigContent timeCost:" + (System.currentTimeMillis() - startTime));
            Logger.i("LocalManagerProxy", "initLocalManager configFileListContent:" + configFileListContent);
            long listStartTime;
            String[] configFiles;
            // An empty list file falls back to listing the brand's asset directory. Otherwise the
            // content is split on '#', so "x.json#y.json" gives two names.
            if (TextUtils.isEmpty(configFileListContent)) {
                Logger.i("LocalManagerProxy", "Get config files list by AssetsManager");
                listStartTime = System.currentTimeMillis();
                configFiles = AssetsUtil.list(this.context, GrsApp.getInstance().getBrand(""));
            } else {
                listStartTime = System.currentTimeMillis();
                Logger.i("LocalManagerProxy", "Get config files list use configFileListContent: " + configFileListContent);
                configFiles = configFileListContent.split("#");
            }
            Logger.i("LocalManagerProxy", "list timeCost:" + (System.currentTimeMillis() - listStartTime));
            List<String> configFileNames;
            // A null listing becomes an empty list, so the contains and size checks below still
            // work.
            if (configFiles == null) {
                configFileNames = new ArrayList<>();
            } else {
                configFileNames = Arrays.asList(configFiles);
            }
            String appConfigName = GrsApp.getInstance().getAppConfigName();
            Logger.i("LocalManagerProxy", "appConfigName is: " + appConfigName);
            Logger.i("LocalManagerProxy", "contains APP_20_CONFIG_FILE_NAME: " + configFileNames.contains("grs_app_global_route_config.json"));
            // The manager starts as the no-argument c_2. It is replaced with the app-config
            // variant when the app global file is listed or an app config name is set. If the
            // resulting manager's c flag is still false and the SDK global file is listed, it is
            // replaced again.
            localManagerProxy.a = new com.huawei.hms.framework.network.grs.f.c_2();
            if (configFileNames.contains("grs_app_global_route_config.json") || !TextUtils.isEmpty(appConfigName)) {
                localManagerProxy.a = new com.huawei.hms.framework.network.grs.f.c_2(this.context, appConfigName);
            }
            if (!localManagerProxy.a.c && configFileNames.contains("grs_sdk_global_route_config.json")) {
                localManagerProxy.a = new com.huawei.hms.framework.network.grs.f.c_2(this.context);
            }
            com.huawei.hms.framework.network.grs.f.a localManager = localManagerProxy.a;
            // Only names like grs_sdk_global_route_config_abc.json are read, from the brand path
            // joined with "/". Other names are logged as skipped. Empty content or a non-zero
            // result from e is logged as a failure.
            if (configFileNames.size() > 0) {
                for (String fileName : configFileNames) {
                    Logger.d("AbstractLocalManager", "getBatchLoadSdkSuccessFlag file:" + fileName);
                    if (!TextUtils.isEmpty(fileName) && Pattern.matches("^grs_sdk_global_route_config_[a-zA-Z]+\\.json$", fileName)) {
                        String fileContent = GrsUtils.getConfigContent(this.context, GrsApp.getInstance().getBrand("/") + fileName);
                        if (!TextUtils.isEmpty(fileContent)) {
                            int loadResult;
                            // When the d flag is set and no country groups are held yet, the
                            // groups are parsed from this file before e runs. loadResult starts at
                            // -1, so a file with neither group key, or with malformed JSON, counts
                            // as a failure and e is never called for it.
                            if (localManager.d) {
                                ArrayList countryGroups = localManager.b;
                                if (countryGroups == null || countryGroups.isEmpty()) {
                                    // Country groups come from the first SDK file that declares them.
                                    localManager.b = new ArrayList<>(16);
                                    loadResult = -1;
                                    try {
                                        JSONObject config = new JSONObject(fileContent);
                                        JSONArray countryGroupsArray;
                                        // "countryOrAreaGroups" takes precedence over
                                        // "countryGroups" when both keys are present.
                                        if (config.has("countryOrAreaGroups")) {
                                            countryGroupsArray = config.getJSONArray("countryOrAreaGroups");
                                        } else if (config.has("countryGroups")) {
                                            countryGroupsArray = config.getJSONArray("countryGroups");
                                        } else {
                                            Logger.e("AbstractLocalManager", "maybe local config json is wrong because the default countryOrAreaGroups isn't config.");
                                            countryGroupsArray = null;
                                        }
                                        if (countryGroupsArray != null) {
                                            localManager.b.addAll(com.huawei.hms.framework.network.grs.f.a.b(countryGroupsArray));
                                            loadResult = 0;
                                        }
                                    } catch (JSONException e) {
                                        Logger.w("AbstractLocalManager", "parse countrygroup failed maybe json style is wrong. %s", StringUtils.anonymizeMessage(e.getMessage()));
                                    }
                                    if (loadResult == 0) {
                                        loadResult = localManager.e(fileContent);
                                    }
                                } else {
                                    loadResult = localManager.e(fileContent);
                                }
                            } else {
                                loadResult = localManager.e(fileContent);
                            }
                            if (loadResult == 0) {
                                Logger.i("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, sucess.", fileName);
                                // Continuing here skips the failure log below.
                                continue;
                            }
                        }
                        Logger.i("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, failure.", fileName);
                        continue;
                    }
                    Logger.i("AbstractLocalManager", "load SDK_CONFIG_FILE: %s, skipped.", fileName);
                }
            }
            Logger.i("LocalManagerProxy", "on initLocalManager finish, check appGrs: " + (localManagerProxy.a.a == null));
            // The proxy is registered even when every SDK file failed, so loading is not retried
            // for this package while the process lives.
            com.huawei.hms.framework.network.grs.f.b_2.b.put(packageName, localManagerProxy);
        }
        // The services scanned for this base info are merged with the stored "services" value. A
        // non-empty result is written back.
        String scanSet = new e.g_2(this.context, this.baseInfo).n();
        Logger.v("c", "scan serviceSet is: " + scanSet);
        String currentServices = this.owner.servicesPreferences.a("services", "");
        String mergedServices = GrsUtils.mergeServices(currentServices, scanSet);
        if (!TextUtils.isEmpty(mergedServices)) {
            this.owner.servicesPreferences.c("services", mergedServices);
            Logger.i("c", "postList is:" + StringUtils.anonymizeMessage(mergedServices));
            Logger.i("c", "currentServices:" + StringUtils.anonymizeMessage(currentServices));
            // A request is issued only when the merge changed the stored set. It uses the owner's
            // query timeout, after g_2.c is called with the owner's parameter key.
            if (!mergedServices.equals(currentServices)) {
                String grsParasKey = this.owner.grsBaseInfo.getGrsParasKey(true, true, this.context);
                g_2.c(grsParasKey);
                this.owner.requestController.b(new e.g_2(this.context, this.baseInfo), null, null, this.owner.servicesPreferences, this.owner.grsBaseInfo.getQueryTimeout());
            }
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // lastClearTime is static, so the pruning is shared across tasks and runs on the first
        // call after it is 0. toHours truncates, so an elapsed 24 h 59 min still counts as 24 and
        // the next pruning needs at least 25 whole hours.
        if (GrsClientManager.lastClearTime == 0 || TimeUnit.MILLISECONDS.toHours(elapsedRealtime - GrsClientManager.lastClearTime) > 24) {
            Logger.i("c", "Try to clear unUsed sp data.");
            GrsClientManager.lastClearTime = SystemClock.elapsedRealtime();
            a1.b_2 configPreferences = this.owner.configPreferences;
            // An empty map stands in when no preferences object is present. getAll is read while
            // holding that object's lock.
            Map allEntries = new HashMap(16);
            PLSharedPreferences sharedPreferences = configPreferences.a;
            if (sharedPreferences != null) {
                synchronized (sharedPreferences) {
                    allEntries = configPreferences.a.getAll();
                }
            }
            if (allEntries == null || allEntries.isEmpty()) {
                Logger.v("c", "sp's content is empty.");
            } else {
                Set keySet = allEntries.keySet();
                // Drop entries older than a week or missing their data or ETag counterpart.
                for (String key : (Set<String>) keySet) {
                    // A key ending in the package name plus "time" is treated as a timestamp. For
                    // example, "kcom.example.apptime" gives the data key "kcom.example.app" and
                    // the ETag key "kcom.example.appETag".
                    if (key.endsWith(this.owner.context.getPackageName() + "time")) {
                        String expireTimeValue = this.owner.configPreferences.a(key, "");
                        // A missing or non-numeric time stays 0, so the age test treats the entry
                        // as older than the limit and removes it.
                        long expireTime = 0;
                        if (!TextUtils.isEmpty(expireTimeValue) && expireTimeValue.matches("\\d+")) {
                            try {
                                expireTime = Long.parseLong(expireTimeValue);
                            } catch (NumberFormatException e) {
                                Logger.w("c", "convert expire time from String to Long catch NumberFormatException.", e);
                            }
                        }
                        String dataKey = key.substring(0, key.length() - 4);
                        String etagKey = dataKey + "ETag";
                        // 604800000 ms is seven days. An entry is removed when it is older than
                        // that or when its data or ETag key is absent, and all three keys go
                        // together so no partial triple remains.
                        if (System.currentTimeMillis() - expireTime > 604800000 || !keySet.contains(dataKey) || !keySet.contains(etagKey)) {
                            Logger.i("c", "init interface auto clear some invalid sp's data: " + key);
                            this.owner.configPreferences.b(dataKey);
                            this.owner.configPreferences.b(key);
                            this.owner.configPreferences.b(etagKey);
                        }
                    }
                }
            }
        }
        a1.a cacheManager = this.owner.cacheManager;
        GrsBaseInfo grsBaseInfo = this.baseInfo;
        // The parameter key is built with the same flags as above, but from this task's base info
        // rather than the owner's.
        String grsParasKey = grsBaseInfo.getGrsParasKey(true, true, this.context);
        a1.b_2 preferences = cacheManager.b;
        String cachedUrls = preferences.a(grsParasKey, "");
        // The time defaults to "0". A non-digit value also leaves cachedTime at 0.
        String cachedTimeValue = preferences.a(grsParasKey + "time", "0");
        long cachedTime = 0;
        if (!TextUtils.isEmpty(cachedTimeValue) && cachedTimeValue.matches("\\d+")) {
            try {
                cachedTime = Long.parseLong(cachedTimeValue);
            } catch (NumberFormatException e) {
                Logger.w("a", "convert urlParamKey from String to Long catch NumberFormatException.", e);
            }
        }
        // The static map e receives i_2.i of the stored URL string, while the cache manager's own
        // map a receives the stored time under the same key.
        a1.a.e.put(grsParasKey, i_2.i(cachedUrls));
        Logger.i("a", "Cache size is: " + a1.a.e.size());
        cacheManager.a.put(grsParasKey, cachedTime);
        // When isExpired reports the stored time as due, a request is issued with -1 as its timeout.
        if (GrsUtils.isExpired(cacheManager.a.get(grsParasKey))) {
            cacheManager.d.b(new e.g_2(this.context, grsBaseInfo), null, null, cacheManager.c, -1);
        }
        // Reaching this line means every step completed without throwing.
        return Boolean.TRUE;
    }
}
