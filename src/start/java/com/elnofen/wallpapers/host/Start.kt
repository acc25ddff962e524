package com.elnofen.wallpapers.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app as a phone would, with Robolectric as its host and the photo API's stand-in
 * running: launches the launcher activity, starts what the app asks to start (activities and
 * services), and lets the main looper run until nothing more happens. Then it prints the texts on
 * the screen it ended on and writes a screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StandIn.start()
        val app: Application = RuntimeEnvironment.getApplication()
        connectWifi(app)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = launch(launcher.component!!.className, launcher)
        val services = ArrayList<Service>() // held while they work, as the host holds them

        var quiet = 0
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(200)
            val activity = shadowOf(app).nextStartedActivity
            val service = shadowOf(app).nextStartedService
            if (activity != null) screen = launch(activity.component!!.className, activity)
            if (service != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(service.component!!.className) as Class<Service>
                services.add(Robolectric.buildService(type, service).create().startCommand(0, services.size + 1).get())
            }
            quiet = if (activity == null && service == null) quiet + 1 else 0
        }

        println("Screen: ${screen.javaClass.name}")
        texts(screen.window.decorView).forEach { println("  $it") }
        val root = screen.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        FileOutputStream(File("target/screenshot.png")).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        StandIn.stop()
    }

    private fun launch(name: String, intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || view.alpha == 0f || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
