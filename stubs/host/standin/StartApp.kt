package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.GridView
import com.zalvaro.laboratory.R
import com.zalvaro.laboratory.ui.MainActivity
import com.zalvaro.laboratory.ui.StartupActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start command (README): runs the app in Robolectric, its host here, with what it needs from
 * stubs/host — the cloud and back-end stand-in on a loopback port (LabServer points the settings at it) and
 * the software key store — launches the launcher activity, lets start-up finish, saves a screenshot of the
 * main window to target/screenshots/main.png and prints what loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val server = LabServer.start()
        try {
            val splash = Robolectric.buildActivity(StartupActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup().get()
            var waited = 0
            while (main.skeletonOverlay.visibility != View.GONE && waited++ < 1000) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            val root = main.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val palette = main.findViewById<GridView>(R.id.paletteGrid).adapter
            println("Started ${main.javaClass.simpleName} against the stand-in at ${server.baseUrl()}")
            println("Categories: ${main.categoryTree.map { c -> c.name + c.children.map { it.name } }}")
            println("Palette (${main.selectedCategory}/${main.selectedSubCategory}): ${(0 until (palette?.count ?: 0)).map { palette.getItem(it) }}")
            println("Start-up error: ${if (main.initErrorOverlay.visibility == View.VISIBLE) main.tvInitError.text else "none"}; screenshot: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
