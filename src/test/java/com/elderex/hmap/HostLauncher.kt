/*
 * Runs the whole app start on the JVM and leaves a text dump and a PNG of the last screen. The one
 * test starts a local manager server on the sample data and puts its address in the manager URL
 * system property before AppHost.prepare and any activity runs. MainActivity is then built from
 * the exact intent that SplashScreen started. After that, ranging cycles alternate with main
 * looper time until the wait ends. Finally the window is laid out at a fixed phone size, one list
 * row is tapped, and the result is captured. The companion main lets the same test run as a plain
 * program.
 */
package com.elderex.hmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elderex.hmap.activities.MainActivity
import com.elderex.hmap.activities.SplashScreen
import com.elderex.indoorlocation.GpsStatusShadowLocationManager

import java.io.File
import java.nio.file.Paths
import java.time.Duration
import kotlin.system.exitProcess

import manager.ManagerServer

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: starts the manager stand-in with its sample
 * venue and points the SDK at it, launches the manifest's launcher activity, follows its intent
 * into MainActivity, plays the Bluetooth radio with ranging cycles of the venue's ground floor and
 * the user with a tap on a destination, then prints the text on screen and writes
 * target/hmap-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GpsStatusShadowLocationManager::class])
class HostLauncher {

    @Test
    fun start() {
        val server = ManagerServer.start(0, Paths.get("stubs/manager/data"))
        System.setProperty("elderex.manager.url", server.address())
        AppHost.prepare(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val located = { (main.findViewById<TextView>(R.id.mapwize_view).text ?: "").isNotEmpty() }
        val end = System.currentTimeMillis() + 30000
        // The loop ends on whichever comes first, the located check or 30 000 ms of wall-clock
        // time. A timeout does not fail the run; the screen is printed and drawn either way.
        while (!located() && System.currentTimeMillis() < end) {
            // Ranging waits until the provider reports started; before that, each pass only runs
            // the looper.
            if (main.indoorLocationProvider.isStarted) AppHost.range(main.indoorLocationProvider.mIndoorLocationManager, -58, -66, -70, -74)
            // Advances the main looper's clock by 200 ms so posted and delayed work runs, while
            // the 50 ms sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        val root = main.window.decorView
        // EXACTLY specs force the decor view to 1080 by 1920, so the layout, the tapped row and
        // the bitmap all share one size.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, WIDTH, HEIGHT)
        main.findViewById<RecyclerView>(R.id.universes_rv).getChildAt(1).performClick()
        // Laid out again after the tap, so views the click changed are positioned before their
        // texts are printed and the window is drawn.
        root.layout(0, 0, WIDTH, HEIGHT)
        println("== ${main.javaClass.simpleName} shows ==")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/hmap-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        // Depth-first in child order; only visible TextViews with non-empty text are printed.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        private const val WIDTH = 1080
        private const val HEIGHT = 1920

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit status 0 only when every test passed, so a calling script can check the run.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
