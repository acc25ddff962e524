/*
 * Runs a manual wallpaper change from start to finish. Each test stores an old photo, opens
 * MainActivity, picks the sheet's first row and runs the WallpaperIntentService that Robolectric
 * only records. It then checks storage, the wallpapers and the screen. The success test runs
 * against StandIn with its default records, and the error tests start it with a file written by
 * records() or not at all. StandIn.log holds what the server was asked, and the analytics test
 * searches it. The Tracker and StandIn are closed after every test.
 */
package com.elnofen.wallpapers.helpers

import android.app.Application
import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elnofen.wallpapers.R
import com.elnofen.wallpapers.host.StandIn
import com.elnofen.wallpapers.host.connectWifi
import com.elnofen.wallpapers.idleUntil
import com.elnofen.wallpapers.photoJson
import com.elnofen.wallpapers.pickRow
import com.elnofen.wallpapers.services.WallpaperIntentService
import com.elnofen.wallpapers.store
import com.elnofen.wallpapers.storedPhoto
import com.elnofen.wallpapers.ui.MainActivity
import com.snowplowanalytics.snowplow.tracker.Tracker
import io.sentry.Sentry
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The wallpaper changed by hand, through the stand-in of the photo API, and what it reports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperUpdaterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val wallpapers = shadowOf(WallpaperManager.getInstance(app))

    @After
    fun stop() {
        Tracker.close()
        StandIn.stop()
    }

    /** Starts the main screen on an old photo, picks "change wallpaper", and runs the service it starts. */
    private fun changeByHand(): MainActivity {
        store(photoJson())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Row 0 is the change-wallpaper action, and the loading overlay must be fully opaque
        // before the service runs.
        pickRow(activity, 0)
        val loading = activity.findViewById<View>(R.id.loadingOverlay)
        assertEquals(1f, loading.alpha)
        // Robolectric only records started services, so the test builds the recorded one and gives
        // it start id 1 itself.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(WallpaperIntentService::class.java, intent).create().startCommand(0, 1)
        // Polls, letting the main looper and the app's threads run, until the overlay has faded,
        // which ends the update whether it worked or failed.
        idleUntil { loading.alpha == 0f }
        return activity
    }

    /**
     * Writes one line per record, with a newline after the last one too, and returns the path for
     * StandIn.start.
     */
    private fun records(name: String, vararg lines: String): String {
        val file = File("target/stand-in/$name.tsv")
        file.parentFile.mkdirs()
        file.writeText(lines.joinToString("\n", postfix = "\n"))
        return file.path
    }

    @Test
    fun setsTheNewPhotoOnHomeAndLockAndShowsItsCredit() {
        StandIn.start()
        val activity = changeByHand()

        val photo = JSONObject(storedPhoto())
        assertNotEquals("x1", photo.getString("id"))
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        val cached = BitmapFactory.decodeFile("${app.cacheDir}/photo.jpg")
        // The cached photo is as tall as the screen, and the shown image has the cached bitmap's
        // width.
        assertEquals(app.resources.displayMetrics.heightPixels, cached.height)
        assertEquals(cached.width, (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        assertEquals(photo.getJSONObject("user").getString("name"), activity.findViewById<TextView>(R.id.credit).text.toString())

        val avatar = activity.findViewById<ImageView>(R.id.creditPhoto)
        idleUntil { avatar.drawable != null }
        val round = (avatar.drawable as BitmapDrawable).bitmap
        // ushr 24 takes the alpha byte of the ARGB pixel: a corner outside the circle gives 0, the
        // centre gives 255 (0xFF000000 ushr 24 = 255).
        assertEquals(0, round.getPixel(0, 0) ushr 24)
        assertEquals(255, round.getPixel(round.width / 2, round.height / 2) ushr 24)
    }

    private fun assertErrorKeepsTheOldPhoto() {
        val activity = changeByHand()

        assertEquals("x1", JSONObject(storedPhoto()).getString("id"))
        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.credit).text.toString())
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertEquals(true, activity.findViewById<View>(R.id.imageTouchabeOverlay).isClickable)
    }

    /**
     * No StandIn is started here, so nothing answers the request.
     */
    @Test
    fun unreachableHostEndsInError() = assertErrorKeepsTheOldPhoto()

    @Test
    fun refusedClientEndsInError() {
        // The client line names someone-else where the other record files name local-client.
        StandIn.start(records("refused", "client\tsomeone-else", "photo\t1\tp1\tlake-blue.png\tAnn\tLee\tannlee\tann.png"))
        assertErrorKeepsTheOldPhoto()
    }

    @Test
    fun photoWithoutCustomUrlEndsInError() {
        // A dash sits where the other records give an image file name.
        StandIn.start(records("bare", "client\tlocal-client", "photo\t1\tp2\t-\tAnn\tLee\tannlee\tann.png"))
        assertErrorKeepsTheOldPhoto()
    }

    @Test
    fun imageThatFailsEndsInError() {
        StandIn.start(records("gone", "client\tlocal-client", "photo\t1\tp3\tgone.png\tAnn\tLee\tannlee\tann.png"))
        assertErrorKeepsTheOldPhoto()
    }

    @Test
    fun screenViewsEventsAndErrorsReachThisMachine() {
        // The tracker's mobile context reads the active network's type name, which connectWifi
        // supplies.
        connectWifi(app)
        StandIn.start()
        changeByHand()
        Sentry.capture("a reported error")

        // Captures each base64 ue_px value; one must decode to text containing the main screen's
        // screen-view name, and the log must also hold the button event, its manual property and a
        // Sentry store POST.
        val screenView = Regex("\"ue_px\":\"([^\"]+)\"")
        idleUntil {
            val log = StandIn.log.readText()
            log.contains("\"se_ac\":\"pressed_change_wallpaper\"") && log.contains("\"se_pr\":\"manual\"")
                    && log.contains("POST /api/1/store/") && screenView.findAll(log).any {
                        String(Base64.decode(it.groupValues[1], Base64.DEFAULT)).contains(app.getString(R.string.SCREENVIEW_MAIN))
                    }
        }
    }
}
