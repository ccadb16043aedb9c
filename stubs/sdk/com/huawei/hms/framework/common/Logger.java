package com.huawei.hms.framework.common;

import android.util.Log;

/** Stand-in for the HMS framework's Logger (Huawei GRS SDK): writes to android.util.Log; formatted forms use String.format. */
public final class Logger {
    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
