/*
 * Seeds the GRS preference files, runs GrsClientManager's init under Robolectric, then checks
 * three results: the loaded route config, the merged services list, and the cache left after
 * pruning. A second client is then created to show that the loaded config object is reused rather
 * than rebuilt.
 */
package app.grs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.huawei.hms.framework.network.grs.GrsBaseInfo;
import com.huawei.hms.framework.network.grs.f.b_2;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GRS client's init task, on the stand-in GRS SDK and the route config in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class GrsInitTaskTest {
    @Test
    public void initLoadsTheRouteConfigOnceMergesServicesAndPrunesStaleEntries() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String pkg = context.getPackageName();
        long now = System.currentTimeMillis();
        SharedPreferences conf = context.getSharedPreferences("share_pre_grs_conf_", Context.MODE_PRIVATE);
        // Three cache cases: data whose time is eight days back, data with the current time, and a
        // time key with no data or ETag.
        conf.edit()
                .putString("old" + pkg, "{}").putString("old" + pkg + "time", String.valueOf(now - 8 * 86400000L)).putString("old" + pkg + "ETag", "1")
                .putString("fresh" + pkg, "{}").putString("fresh" + pkg + "time", String.valueOf(now)).putString("fresh" + pkg + "ETag", "2")
                .putString("lone" + pkg + "time", String.valueOf(now))
                .commit();
        // A services list is stored beforehand so the merge can be seen appending to it.
        context.getSharedPreferences("share_pre_grs_services_", Context.MODE_PRIVATE).edit().putString("services", "push").commit();

        GrsClientManager client = new GrsClientManager(context, new GrsBaseInfo());
        // get() hands back the init result, and TRUE is expected.
        assertEquals(Boolean.TRUE, client.init.get());
        b_2 loaded = b_2.a(pkg);
        assertEquals(Set.of("account"), loaded.a.services.keySet());
        // The earlier entry stays first, and account is added after a comma.
        assertEquals("push,account", client.servicesPreferences.a("services", ""));
        // Only the fresh entry's three keys survive; both the old entry and the lone time key are
        // removed.
        assertEquals(Set.of("fresh" + pkg, "fresh" + pkg + "time", "fresh" + pkg + "ETag"), conf.getAll().keySet());

        assertEquals(Boolean.TRUE, new GrsClientManager(context, new GrsBaseInfo()).init.get());
        // assertSame rather than assertEquals: the second init must leave the very same object in
        // place, not a reloaded copy.
        assertSame(loaded, b_2.a(pkg));
    }
}
