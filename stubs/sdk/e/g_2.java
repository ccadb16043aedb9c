package e;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.f.b_2;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the GRS SDK's route request (Huawei GRS SDK): the services of the package's loaded route config. */
public final class g_2 {
    public final Context a;
    public final GrsBaseInfo b;

    public g_2(Context context, GrsBaseInfo grsBaseInfo) {
        this.a = context;
        this.b = grsBaseInfo;
    }

    /** The service names the package's route config lists, joined by ","; "" before it is loaded. */
    public String n() {
        b_2 proxy = b_2.a(a.getPackageName());
        return proxy == null ? "" : TextUtils.join(",", proxy.a.services.keySet());
    }

    /** The addresses the package's route config gives each service of the ","-joined list. */
    public Map<String, Map<String, String>> routes(String serviceList) {
        Map<String, Map<String, String>> urls = new HashMap<>(16);
        b_2 proxy = b_2.a(a.getPackageName());
        for (String name : serviceList.split(",")) {
            Map<String, String> addresses = proxy == null ? null : proxy.a.services.get(name);
            if (addresses != null) {
                urls.put(name, addresses);
            }
        }
        return urls;
    }
}
