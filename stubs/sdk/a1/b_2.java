package a1;

import android.content.Context;

import com.huawei.hms.framework.common.PLSharedPreferences;

/** Stand-in for the GRS SDK's preferences store (Huawei GRS SDK): string values in one preferences file. */
public final class b_2 {
    public final PLSharedPreferences a;

    public b_2(Context context, String name) {
        this.a = new PLSharedPreferences(context, name);
    }

    public String a(String key, String defValue) {
        return a.getString(key, defValue);
    }

    public void b(String key) {
        a.remove(key);
    }

    public void c(String key, String value) {
        a.putString(key, value);
    }
}
