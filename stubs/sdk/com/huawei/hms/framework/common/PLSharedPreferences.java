package com.huawei.hms.framework.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** Stand-in for the HMS framework's PLSharedPreferences (Huawei GRS SDK): one private SharedPreferences file. */
public class PLSharedPreferences {
    private final SharedPreferences sp;

    public PLSharedPreferences(Context context, String name) {
        this.sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
