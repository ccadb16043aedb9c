package com.huawei.hms.framework.common;

import android.content.Context;

import java.io.IOException;

/** Stand-in for the HMS framework's AssetsUtil (Huawei GRS SDK): lists an asset folder. */
public final class AssetsUtil {
    private AssetsUtil() {
    }

    /** The names in the asset folder path ("" is the assets root), or null when it cannot be read. */
    public static String[] list(Context context, String path) {
        try {
            return context.getAssets().list(path);
        } catch (IOException e) {
            Logger.w("AssetsUtil", "list assets failed", e);
            return null;
        }
    }
}
