/*
 * Works through MainActivity's bottom bar and side panel as a user would, and checks the screens
 * and dialogs each button opens. click presses a view and drains the main looper. pick presses a
 * button and then a row in the list dialog it opens. add puts a part on the bench directly through
 * the canvas, so no unlock is needed. tap sends a short touch at a part's position. Tests that set
 * the static UpdateService.latest or AccountManager.noticeMessage rely on tearDown to reset them.
 */
package com.zalvaro.laboratory.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.model.ComponentModel
import com.zalvaro.laboratory.service.AccountManager
import com.zalvaro.laboratory.service.HuaweiAccountService
import com.zalvaro.laboratory.service.ServiceBase
import com.zalvaro.laboratory.service.UpdateService
import com.zalvaro.laboratory.service.startStandIns
import com.zalvaro.laboratory.ui.ChartActivity
import com.zalvaro.laboratory.ui.ChartView
import com.zalvaro.laboratory.ui.CopyrightActivity
import com.zalvaro.laboratory.ui.HelpActivity
import com.zalvaro.laboratory.ui.MainActivity
import com.zalvaro.laboratory.ui.PaymentActivity
import com.zalvaro.laboratory.ui.PrivacyPolicyActivity
import java.time.Duration
import locator.ServiceLocator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.LabServer

/** MainActivity's bottom bar and side panel, each button in the app started from its launcher, and the screens they open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainScreensTest {
    /**
     * Created for each test in setUp and stopped in tearDown.
     */
    private lateinit var server: LabServer

    @Before fun setUp() { server = startStandIns() }
    /**
     * Clears the static update and notice values as well, so one test's value cannot be picked up
     * by the next launch.
     */
    @After fun tearDown() {
        server.stop()
        UpdateService.latest = null
        AccountManager.noticeMessage = null
    }

    /**
     * Clearing the bench removes the parts, the wires and the lookup cache from both the activity
     * and the canvas.
     */
    @Test fun clearEmptiesTheBench() {
        val main = launch()
        val battery = add(main, "电源", "干电池", 200.0)
        val resistor = add(main, "定值电阻", "10欧电阻", 500.0)
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, resistor, 0)))
        // Also waits for the canvas's own list of wires, because the activity and the canvas each
        // keep one and both are checked after the clear.
        waitUntil { main.wires.size == 1 && main.canvasView.wires.size == 1 }

        click(main, R.id.btnClearAll)
        assertTrue(main.components.isEmpty() && main.wires.isEmpty() && main.lookupCache.isEmpty())
        assertTrue(main.canvasView.components.isEmpty() && main.canvasView.wires.isEmpty())
    }

    /**
     * The purchase screen is started for a result with request code 2001. Only RESULT_OK rebuilds
     * the palette. A cancelled result leaves the same adapter in place.
     */
    @Test fun unlockStartsThePaymentScreenAndAnOkResultReloadsThePalette() {
        val main = launch()
        click(main, R.id.btnPurchase)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name, started.intent.component!!.className)
        assertEquals(2001, started.requestCode)

        val grid = main.findViewById<GridView>(R.id.paletteGrid)
        val palette = grid.adapter
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // The adapter is the same instance, so nothing was reloaded on cancel.
        assertSame(palette, grid.adapter)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        // A new adapter instance shows the palette was rebuilt after the successful purchase.
        assertNotSame(palette, grid.adapter)
    }

    @Test fun eachHelpRowOpensItsScreenAndDeregistrationAsksFirst() {
        val main = launch()
        listOf(HelpActivity::class.java, CopyrightActivity::class.java, PrivacyPolicyActivity::class.java).forEachIndexed { row, screen ->
            pick(main, R.id.btnAbout, row)
            // Each row is checked against the intent it started, so each pick consumes exactly one
            // started activity.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        // no bound account: nothing to deregister
        pick(main, R.id.btnAbout, 3)
        // With no account bound, row 3 only shows a toast saying there is nothing to deregister.
        assertEquals("当前未绑定账号，无需注销", ShadowToast.getTextOfLatestToast())

        // signed in with a Huawei account: the next start's silent sign-in binds it
        HuaweiIdAuthManager.setAuthResult(AuthHuaweiId("union-1", "open-1", "code"))
        // The auth result is set before this launch, so that the launch's silent sign-in picks it
        // up.
        val signedIn = launch()
        val accounts = HuaweiAccountService.instance
        // Silent sign-in completes asynchronously, so the account info is polled for.
        waitUntil { accounts.accountInfo != null }
        pick(signedIn, R.id.btnAbout, 3)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("union-1", accounts.boundAccountInfo!!.unionId)
        // Confirming deregisters the account and clears local data, which the final toast reports.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "账号已注销，本地数据已清除" }
    }

    /**
     * Recording needs a zoomed part. While it runs, the zoomed part's current and voltage are
     * sampled into the registry. The V-I chart then plots those samples, sorted by current.
     */
    @Test fun recordingTheZoomedPartThenAChartDrawsTheSampledPoints() {
        val main = launch()
        val battery = add(main, "电源", "干电池", 200.0)
        val resistor = add(main, "定值电阻", "10欧电阻", 600.0)
        main.canvasView.onWiresChanged!!.invoke(listOf(wire(battery, 0, resistor, 0), wire(resistor, 1, battery, 1)))
        waitUntil { main.wires.size == 2 }

        click(main, R.id.btnRecord)
        assertEquals("画布上没有放大元件，双击元件放大后再开始记录", ShadowToast.getTextOfLatestToast())
        // Recording is refused while no part is zoomed.
        assertFalse(main.recordingEnabled)

        // a double tap zooms the resistor to 2x
        tap(main, resistor); tap(main, resistor)
        // Two taps in a row count as a double tap, which zooms the part to 2×.
        assertEquals(2.0, resistor.displayScale, 0.0)
        click(main, R.id.btnRecord)
        assertEquals("开始记录放大元件数据", ShadowToast.getTextOfLatestToast())
        val registry = ServiceLocator.getRegistry()
        waitUntil {
            // The extra 200 ms of looper time per check advances the sampling clock, so points
            // build up in the registry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            (registry.components.singleOrNull()?.points?.size ?: 0) >= 3
        }
        click(main, R.id.btnRecord)
        assertEquals("数据记录完成，可点击数据处理查看图线", ShadowToast.getTextOfLatestToast())
        val points = registry.components.single().points
        assertEquals(resistor.id, registry.components.single().compId)
        // The last sample is the resistor's steady 3 V / 10 Ω = 0.3 A.
        assertEquals(0.3, points.last().current, 1e-3)
        assertEquals(3.0, points.last().voltage, 1e-2)

        // 数据处理 → "电压-电流图线" → the chart of the sampled (I, U) points
        pick(main, R.id.btnDataContract, 2)
        // Row 2 of the data menu sets the registry's label to "V-I" before starting the chart
        // screen.
        assertEquals("V-I", registry.label)
        val chartIntent = shadowOf(main).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, chartIntent.component!!.className)
        val chart = Robolectric.buildActivity(ChartActivity::class.java, chartIntent).setup().get()
        val view = chart.findViewById<ChartView>(R.id.chartView)
        assertEquals("电压-电流图线", chart.findViewById<TextView>(R.id.titleText).text.toString())
        // The chart's x values are the sampled currents in ascending order.
        assertArrayEquals(points.map { it.current }.sorted().toDoubleArray(), view.xData, 1e-9)
        assertEquals(points.size, view.yData.size)
        assertEquals(3.0, view.yData.last(), 1e-2)
    }

    /**
     * Circuit analysis needs at least one part on the bench. It shows the diagram and collapses
     * the side panel to its strip. The two toggles reopen and close the panel, and retry rebuilds
     * the activity.
     */
    @Test fun analysisOpensTheDiagramAndThePanelTogglesFlipThePanel() {
        val main = launch()
        val panel = main.findViewById<View>(R.id.rightPanel)
        val strip = main.findViewById<View>(R.id.panelStrip)
        // The panel is 320 dp wide, converted to pixels with the screen density.
        assertEquals((320 * main.resources.displayMetrics.density).toInt(), panel.layoutParams.width)

        click(main, R.id.btnCircuitAnalysis)
        assertEquals("试验台上没有器材", ShadowToast.getTextOfLatestToast())
        add(main, "定值电阻", "10欧电阻", 500.0)
        click(main, R.id.btnCircuitAnalysis)
        // The diagram appears asynchronously, so its visibility flag is polled for.
        waitUntil { main.diagramVisible }
        assertEquals(View.VISIBLE, main.diagramContainer.visibility)
        assertTrue(main.diagramView!!.parent === main.diagramContainer)
        // Opening the diagram hides the panel and shows the narrow strip in its place.
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, strip.visibility)

        // The strip's toggle opens the panel and hides the strip.
        click(main, R.id.btnTogglePanelStrip)
        assertTrue(main.panelOpen)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, strip.visibility)
        // The panel's own toggle closes it again.
        click(main, R.id.btnTogglePanel)
        assertFalse(main.panelOpen)
        assertEquals(View.GONE, panel.visibility)

        // the diagram's close button
        main.diagramView!!.onCloseClicked!!.invoke()
        // Closing the diagram through its callback hides its container.
        assertFalse(main.diagramVisible)
        assertEquals(View.GONE, main.diagramContainer.visibility)

        // retry after a failed start: the error overlay goes and the screen is rebuilt
        main.initErrorOverlay.visibility = View.VISIBLE
        // Retry hides the error overlay and then destroys this activity so the screen can be
        // rebuilt.
        click(main, R.id.btnRetryInit)
        assertEquals(View.GONE, main.initErrorOverlay.visibility)
        // Only the destruction is checked here; the new instance is not inspected.
        assertTrue(main.isDestroyed)
    }

    /**
     * Each account notice appears once in a dialog. Answering or dismissing it clears the notice.
     * Setting the same text again shows nothing, while a different text opens a new dialog.
     */
    @Test fun eachAccountNoticeIsShownOnce() {
        val main = launch()
        // The activity picks up the static notice on its own within 500 ms of looper time, with no
        // call made to it.
        AccountManager.noticeMessage = "账号状态已更新"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("账号状态已更新", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pressing OK clears the static notice and the status message.
        assertNull(AccountManager.noticeMessage)
        // The status message is checked as empty, not null, once the notice is cleared.
        assertEquals("", main.statusMessage)

        // the same notice again is not shown again; a new one is, and dismissing it clears it
        AccountManager.noticeMessage = "账号状态已更新"
        // Even after 1000 ms, the latest dialog is still the first one, so the repeated text was
        // not shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // A different text counts as a new notice and is shown within 500 ms.
        AccountManager.noticeMessage = "权益已同步"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(dialog, second)
        second.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing a dialog clears the notice just as pressing its button does.
        assertNull(AccountManager.noticeMessage)
    }

    /**
     * When an update is reported at start-up, a dialog offers a download. Its positive button
     * opens the download page in a view intent.
     */
    @Test fun aReportedUpdateOffersTheDownloadPage() {
        // An empty ServiceBase is enough to report an update. It is set before launch so the
        // start-up check sees it.
        UpdateService.latest = object : ServiceBase() {}
        val main = launch()
        // Waits for the dialog whose positive button is the download button, since other dialogs
        // may show before it.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "下载" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The page address comes from the local server's configuration.
        assertEquals("https://download.example/download", page.dataString)
    }

    /**
     * Clicks the view with the given id, then runs everything queued on the main looper, so
     * dialogs and started activities are ready to check.
     */
    private fun click(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens a list dialog with its button and picks a row. */
    private fun pick(main: MainActivity, button: Int, row: Int) {
        // Opens the list dialog first, so the latest dialog is the one whose row is then picked.
        click(main, button)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, row, 0)
        // Drains the looper so the row's action, such as starting an activity or showing a toast,
        // has taken effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Adds the named part through the canvas under the base category's path, bypassing the palette
     * and its lock. The part is then placed at x, with y fixed at 300.
     */
    private fun add(main: MainActivity, sub: String, name: String, x: Double): ComponentModel {
        val count = main.components.size
        // Both flags are passed as false; their meaning is not checked here.
        main.canvasView.addComponent("images/基本电路/$sub", name, 0.0, 0.0, false, false)
        // The part is added asynchronously, so the count taken before the call is polled until it
        // grows.
        waitUntil { main.components.size > count }
        return main.components.last().also { it.posX = x; it.posY = 300.0 }
    }

    /**
     * One short touch at the part's position. Calling it twice in a row makes a double tap.
     */
    private fun tap(main: MainActivity, comp: ComponentModel) {
        // Down and up share this down time, and each carries an event time 10 ms later, so the
        // pair reads as a quick tap.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Touches at posX, posY; for the tap to land on the part, that point must lie on it.
            main.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, action, comp.posX.toFloat(), comp.posY.toFloat(), 0))
        }
    }
}
