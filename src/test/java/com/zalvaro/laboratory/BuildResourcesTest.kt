/*
 * Under Robolectric, checks that the application class is LabApp. It also checks that hard-coded
 * integer ids name the expected strings, layout, view and color. A resource change that shifts
 * those ids fails here.
 */
package com.zalvaro.laboratory

import android.view.LayoutInflater
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build's job: the app runs as LabApp, and the numeric ids the Java code uses resolve to its resources. */
@RunWith(RobolectricTestRunner::class)
class BuildResourcesTest {
    @Test
    fun pinnedIdsResolveToTheAppsResources() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(app is LabApp)
        assertEquals("开始记录", app.getString(2131689772))
        assertEquals("停止记录", app.getString(2131689774))
        // The layout id is checked by entry name first, then inflated. Its row must contain the
        // view with the hard-coded TextView id.
        assertEquals("item_category_tree", app.resources.getResourceEntryName(2131427386))
        val row = LayoutInflater.from(app).inflate(2131427386, null, false)
        assertNotNull(row.findViewById<TextView>(2131231278))
        // The color is compared by value with the one reached through the generated R constant.
        assertEquals(app.getColor(R.color.tree_selected_text), app.getColor(2131034168))
    }
}
