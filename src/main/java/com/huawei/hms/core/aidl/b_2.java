/*
 * Static one-line forwarders into the Kotlin standard library, so Java callers can size maps and
 * read or write whole files as UTF-8 through one class.
 */
package com.huawei.hms.core.aidl;

import java.io.File;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * The static helpers that the unlock files call through one class: the Kotlin runtime's map-capacity and file
 * functions, each one line over the real library.
 */
public final class b_2 {
    private b_2() {
    }

    public static int U0(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static String i1(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    /**
     * writeText replaces any existing content rather than appending to it.
     */
    public static void z1(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
