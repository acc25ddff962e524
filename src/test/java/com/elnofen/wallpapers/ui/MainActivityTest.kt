/*
 * Checks MainActivity against what the fixtures leave in storage, with no server running. The
 * tests cover the stored photo and credit, the fetch started when no photo is stored and the intro
 * on first start. They also cover the photo-actions sheet and its rows, restoring state, no
 * updates after destroy, downloads and the links. Each test stores state, builds the activity with
 * start(), then reads views and the intents Robolectric recorded instead of running them. Tests
 * that build several activities close the Tracker between them, as @After does at the end.
 */
package com.elnofen.wallpapers.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcel
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elnofen.wallpapers.R
import com.elnofen.wallpapers.helpers.WallpaperUpdater
import com.elnofen.wallpapers.idle
import com.elnofen.wallpapers.photoJson
import com.elnofen.wallpapers.pickRow
import com.elnofen.wallpapers.store
import com.elnofen.wallpapers.services.WallpaperIntentService
import com.snowplowanalytics.snowplow.tracker.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun closeTracker() = Tracker.close()

    /**
     * setup() runs create through resume, and idle then lets posted main-looper work reach the
     * views.
     */
    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    @Test
    fun showsTheStoredPhotoAndCreditWithoutFetching() {
        store(photoJson())
        val activity = start().get()

        val image = activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable
        // 40 is the width of the JPEG that store() writes to the cache, so the image came from the
        // cache and not from a download.
        assertEquals(40, image.bitmap.width)
        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.credit).text.toString())
        assertEquals(0f, activity.findViewById<View>(R.id.loadingOverlay).alpha)
        assertEquals(0f, activity.findViewById<View>(R.id.AboutOverlay).alpha)
        // Neither a fetch service nor another screen starts when the photo and the intro flag are
        // both stored.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fetchesWhenNoPhotoIsStored() {
        // store(null) saves an empty photo string, with the intro marked as viewed.
        store(null)
        val activity = start().get()

        val service = shadowOf(app).nextStartedService
        assertEquals(WallpaperIntentService::class.java.name, service.component!!.className)
        assertEquals(MainActivity.MANUAL_UPDATE, service.action)
        assertEquals(1f, activity.findViewById<View>(R.id.loadingOverlay).alpha)
        // While loading, the photo overlay does not take taps.
        assertFalse(activity.findViewById<View>(R.id.imageTouchabeOverlay).isClickable)
    }

    @Test
    fun firstStartShowsTheIntroThenFetchesOnReturn() {
        store(null, introViewed = false)
        val controller = start()

        assertEquals(IntroActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With the intro unseen, only the intro starts and the fetch waits.
        assertNull(shadowOf(app).nextStartedService)

        store(null)
        // Returning from the intro runs restart, start and resume, which now starts the manual
        // fetch.
        controller.pause().stop().restart().start().resume()
        assertEquals(MainActivity.MANUAL_UPDATE, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun sheetOffersOneRowWithoutAPhotoAndThreeWithOne() {
        store(null)
        // pickRow with null only opens the sheet and returns its row count.
        assertEquals(1, pickRow(start().get(), null))
        Tracker.close()

        store(photoJson())
        assertEquals(3, pickRow(start().get(), null))
    }

    @Test
    fun sheetKeepsItsRowsWhenTheScreenIsRestored() {
        store(photoJson())
        for (type in listOf(MainActivity::class.java, com.elnofen.wallpapers.MainActivity::class.java)) {
            val controller = Robolectric.buildActivity(type).setup()
            controller.get().findViewById<View>(R.id.imageTouchabeOverlay).performClick()
            idle()
            val parcel = Parcel.obtain()
            // Writing the saved Bundle to a Parcel and reading it back makes the restored state go
            // through marshalling instead of reusing the same Bundle objects.
            parcel.writeBundle(Bundle().also { controller.saveInstanceState(it) })
            parcel.setDataPosition(0)
            val restored = Robolectric.buildActivity(type).setup(parcel.readBundle(type.classLoader)).get()
            idle()

            // The fragment manager restores the sheet under its tag, with the three rows of a
            // stored photo.
            val sheet = restored.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
            assertEquals(3, (sheet.view as RecyclerView).adapter!!.itemCount)
            Tracker.close()
        }
    }

    @Test
    fun destroyedScreenNoLongerReceivesTheUpdates() {
        for (type in listOf(MainActivity::class.java, com.elnofen.wallpapers.MainActivity::class.java)) {
            store(photoJson())
            val destroyed = Robolectric.buildActivity(type).setup().destroy().get()
            Tracker.close()

            // A newer photo and a PHOTO_UPDATED broadcast must leave the destroyed screen's credit
            // on the old name.
            store(photoJson("x2", "Mia Ray"))
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(WallpaperUpdater.PHOTO_UPDATED))
            idle()
            assertEquals("Ann Lee", destroyed.findViewById<TextView>(R.id.credit).text.toString())
        }
    }

    @Test
    fun storedPhotoMissingAFieldLeavesThePhotoUnset() {
        val photo = photoJson()
        // Without user.name the photo counts as unset: the sheet shows the single no-photo row and
        // the credit starts nothing.
        photo.getJSONObject("user").remove("name")
        store(photo)
        val activity = start().get()

        assertEquals(1, pickRow(activity, null))
        (activity.findViewById<View>(R.id.credit).parent as View).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun downloadRowEnqueuesTheRequestAndTheCompletionShowsASnackbar() {
        store(photoJson())
        val activity = start().get()
        pickRow(activity, 1)

        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The title is built from the fixture's name Ann Lee and id x1, and the URI is its
        // links.download.
        assertEquals("ann-lee-x1.jpg", request.title)
        assertEquals("http://localhost/download/x1", request.uri.toString())

        // A global broadcast signals the finished download, and the app answers with a snackbar
        // whose action opens the downloads list.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        val text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        assertEquals("Photo downloaded.", text.text.toString())
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun viewRowOpensThePhotoPage() {
        store(photoJson())
        // Row 2 opens the photo's links.html.
        pickRow(start().get(), 2)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://photos.example/x1", intent.dataString)
    }

    @Test
    fun creditOpensThePhotographersPage() {
        store(photoJson())
        (start().get().findViewById<View>(R.id.credit).parent as View).performClick()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The photographer's page is user.links.html.
        assertEquals("https://photos.example/@ann", intent.dataString)
    }

    @Test
    fun logoOpensTheAboutOverlayWhichClosesOnTapAndLinksToTheSite() {
        store(photoJson())
        val activity = start().get()
        val about = activity.findViewById<View>(R.id.AboutOverlay)
        val visit = activity.findViewById<View>(R.id.aboutVisitUnsplash)
        assertFalse(visit.isClickable)

        val logo = ArrayList<View>()
        // The logo is found by its content description, not by its text.
        about.rootView.findViewsWithText(logo, activity.getString(R.string.about_logo), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        logo.single().performClick()
        idle()
        assertEquals(1f, about.alpha)
        // The about overlay and its link take taps only while the overlay is shown.
        assertTrue(about.isClickable && visit.isClickable)

        visit.performClick()
        assertEquals("https://elnofen.com", shadowOf(app).nextStartedActivity.dataString)

        about.performClick()
        idle()
        assertEquals(0f, about.alpha)
        assertFalse(about.isClickable || visit.isClickable)
    }
}
