package com.huawei.hms.framework.network.grs.f;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the GRS SDK's local route-config manager (Huawei GRS SDK). A route config file is JSON:
 * {"application": {...}, "countryOrAreaGroups": [{"id": ..., "countriesOrAreas": [...]}],
 *  "services": [{"name": ..., "addresses": {"ROOT": url, ...}}]}.
 */
public abstract class a {
    /** The "application" entry of the app's route config; null when none was loaded. */
    public JSONObject a;
    /** The country or area groups. */
    public ArrayList<JSONObject> b;
    /** Whether the app's route config (or the SDK's global one) loaded. */
    public boolean c;
    /** Whether the SDK's route files may supply the country groups (the loaded config declared none). */
    public boolean d = true;
    /** Service name to its addresses (address key to URL), from every loaded file. */
    public final Map<String, Map<String, String>> services = new LinkedHashMap<>(16);

    public static List<JSONObject> b(JSONArray groups) throws JSONException {
        List<JSONObject> result = new ArrayList<>(groups.length());
        for (int i = 0; i < groups.length(); i++) {
            result.add(groups.getJSONObject(i));
        }
        return result;
    }

    /** Adds the services of one route file; 0 on success, -1 when the file is not a route config. */
    public int e(String content) {
        try {
            JSONArray list = new JSONObject(content).getJSONArray("services");
            for (int i = 0; i < list.length(); i++) {
                JSONObject service = list.getJSONObject(i);
                services.put(service.getString("name"), addresses(service.getJSONObject("addresses")));
            }
            return 0;
        } catch (JSONException e) {
            Logger.w("AbstractLocalManager", "parse services failed maybe json style is wrong. %s", StringUtils.anonymizeMessage(e.getMessage()));
            return -1;
        }
    }

    public static Map<String, String> addresses(JSONObject addresses) throws JSONException {
        Map<String, String> result = new HashMap<>(16);
        for (Iterator<String> keys = addresses.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, addresses.getString(key));
        }
        return result;
    }
}
