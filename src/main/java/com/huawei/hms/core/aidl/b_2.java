package com.huawei.hms.core.aidl;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

/**
 * The static helpers that the app's files call through one merged class: the Kotlin runtime checks and
 * collection, file and math functions (each one line over the real library), and the route-config helpers.
 */
public final class b_2 {
    private b_2() {
    }

    public static void Z(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void Y(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static boolean G(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void W(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void u1(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    @SafeVarargs
    public static <T> List<T> S0(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static int U0(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static int l1(double value) {
        return MathKt.roundToInt(value);
    }

    public static String i1(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void z1(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static CoroutineContext c1(CoroutineContext context, CoroutineContext element) {
        return context.plus(element);
    }

    /** The text of an asset file (UTF-8); "" when it cannot be read. */
    public static String g(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return TextStreamsKt.readText(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    /** The ","-joined service list current with the scanned services that it lacks added at its end. */
    public static String i(String current, String scanned) {
        Set<String> services = new LinkedHashSet<>();
        for (String name : (current + "," + scanned).split(",")) {
            if (!name.isEmpty()) services.add(name);
        }
        return TextUtils.join(",", services);
    }

    /** Whether a cached route's expiry time (ms) has passed; none counts as passed. */
    public static boolean x(Long expireTime) {
        return expireTime == null || System.currentTimeMillis() > expireTime;
    }
}
