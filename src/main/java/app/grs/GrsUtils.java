/*
 * Stateless helpers for route configuration: asset text read as UTF-8 with any I/O failure mapped
 * to an empty result, comma-separated service lists merged without duplicates in first-seen order,
 * and cached expiry times checked against the clock.
 */
package app.grs;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

/** The GRS SDK's small helpers that GrsInitTask and the local route-config manager call. */
public final class GrsUtils {
    private GrsUtils() {
    }

    /** The text of an asset file (UTF-8); "" when it cannot be read. */
    public static String getConfigContent(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return TextStreamsKt.readText(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    /** The ","-joined service list current with the scanned services that it lacks added at its end. */
    public static String mergeServices(String current, String scanned) {
        Set<String> services = new LinkedHashSet<>();
        // Joining before splitting treats both lists alike and drops the empty pieces left by
        // doubled, leading or trailing commas; e.g. "a,b" and "b,c" give "a,b,c".
        for (String name : (current + "," + scanned).split(",")) {
            if (!name.isEmpty()) services.add(name);
        }
        return TextUtils.join(",", services);
    }

    /** Whether a cached route's expiry time (ms) has passed; none counts as passed. */
    public static boolean isExpired(Long expireTime) {
        // An expiry equal to the current millisecond still counts as not expired.
        return expireTime == null || System.currentTimeMillis() > expireTime;
    }
}
