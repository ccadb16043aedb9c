package com.huawei.hms.framework.network.grs.f;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.framework.network.grs.GrsApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the GRS SDK's local manager (Huawei GRS SDK): empty, the app's route config, or the SDK's global one. */
public final class c_2 extends a {
    public c_2() {
    }

    /** Loads the app's route config: the named file, else grs_app_global_route_config.json. */
    public c_2(Context context, String appConfigName) {
        load(context, TextUtils.isEmpty(appConfigName) ? "grs_app_global_route_config.json" : appConfigName);
    }

    /** Loads the SDK's global route config. */
    public c_2(Context context) {
        load(context, "grs_sdk_global_route_config.json");
    }

    private void load(Context context, String fileName) {
        String content = app.grs.GrsUtils.getConfigContent(context, GrsApp.getInstance().getBrand("/") + fileName);
        if (TextUtils.isEmpty(content)) {
            Logger.w("LocalManagerV2", "%s is missing or empty", fileName);
            return;
        }
        try {
            JSONObject config = new JSONObject(content);
            this.a = config.optJSONObject("application");
            JSONArray groups = config.optJSONArray("countryOrAreaGroups");
            if (groups != null) {
                this.b = new ArrayList<>(b(groups));
                this.d = false;
            }
        } catch (JSONException e) {
            Logger.w("LocalManagerV2", "parse %s failed. %s", fileName, StringUtils.anonymizeMessage(e.getMessage()));
            return;
        }
        this.c = e(content) == 0;
    }
}
