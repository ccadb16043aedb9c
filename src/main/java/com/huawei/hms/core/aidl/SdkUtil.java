package com.huawei.hms.core.aidl;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/** The same merged helpers as {@link b_2}, under the names that the canvas files call. */
public final class SdkUtil {
    private SdkUtil() {
    }

    public static void checkParamNotNull(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static boolean objectsEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void requireNonNullWithTrace(Object value) {
        Intrinsics.checkNotNull(value);
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOfElements(T... elements) {
        return CollectionsKt.arrayListOf(elements);
    }
}
