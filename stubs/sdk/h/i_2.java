package h;

import android.text.TextUtils;

import b1.g_2;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.f.a;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the GRS SDK's client delegate (Huawei GRS SDK): made by the init task; parses cached routes. */
public final class i_2 {
    /** The app asks the delegate for no URLs, so it keeps none of its parts. */
    public i_2(GrsBaseInfo grsBaseInfo, a1.a cacheManager, g_2 requestController, a1.b_2 servicesPreferences, int flags) {
    }

    /** Cached routes {"service": {"key": "url"}} as a map; empty when there are none or they are not JSON. */
    public static Map<String, Map<String, String>> i(String cachedUrls) {
        Map<String, Map<String, String>> urls = new HashMap<>(16);
        if (TextUtils.isEmpty(cachedUrls)) {
            return urls;
        }
        try {
            JSONObject services = new JSONObject(cachedUrls);
            for (Iterator<String> names = services.keys(); names.hasNext(); ) {
                String name = names.next();
                urls.put(name, a.addresses(services.getJSONObject(name)));
            }
        } catch (JSONException e) {
            Logger.w("i", "cached urls are not json. %s", StringUtils.anonymizeMessage(e.getMessage()));
        }
        return urls;
    }
}
