/*
 * Keeps bitmaps in an LRU cache keyed by string and measured in bytes: each entry weighs its
 * allocated byte count, so maxSizeBytes caps total bitmap memory.
 */
package com.zalvaro.laboratory.manager;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

/**
 * 位图 LRU 缓存，按字节占用计算大小。
 */
public final class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");

        return value.getAllocationByteCount();
    }
}
