/*
 * Shows the current wallpaper photo, built from a JSON record in shared preferences and a cached
 * image file, and lets the user refresh, download or open it from a bottom sheet of actions.
 * onCreate sets up three broadcast receivers. The service's photo-received and error broadcasts
 * either reload the photo or clear the loading overlay, and the system's download-complete
 * broadcast shows a snackbar. fetchPhoto starts the wallpaper service and raises the loading
 * overlay, and the service's broadcasts end that state. The photo field holds the last record that
 * parsed fully and gates the download, credit and web actions, most of which also log a structured
 * event to the tracker.
 */
package com.elnofen.wallpapers

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.elnofen.wallpapers.helpers.CircleTransform
import com.snowplowanalytics.snowplow.tracker.Tracker
import com.snowplowanalytics.snowplow.tracker.events.ScreenView
import com.snowplowanalytics.snowplow.tracker.events.Structured

import io.sentry.Sentry

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), PhotoActionsDialogFragment.Listener {
    /**
     * Last photo record that loadPhoto parsed fully. It stays null until then, which makes
     * onCreate and onRestart fetch one and makes the sheet offer only the change action.
     */
    private var photo: JSONObject? = null
    /**
     * Kept so onDownloadCompleted can cancel the toast if it is still showing when the download
     * ends.
     */
    private var downloadToast: Toast? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private lateinit var newPhotoReceiver: BroadcastReceiver
    /**
     * Only turns the loading state off, so the old photo stays in view after a failed fetch.
     */
    private lateinit var errorReceiver: BroadcastReceiver
    /**
     * Registered with the context rather than the local broadcast manager, because download
     * completion is broadcast by the system.
     */
    private lateinit var downloadReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SetupHelper.setupSentry(this)
        SetupHelper.setupAnalytics(this)
        SetupHelper.setupAlarm(this)
        setupLocalReceivers()
        setupDownloadReceiver()
        Tracker.instance().track(ScreenView.builder().id(getString(R.string.SCREENVIEW_MAIN)).build())

        // Must run before loadPhoto and aboutClosePressed, which look up views that exist only
        // once the layout is set.
        setupWindow()

        loadPhoto()
        // Starts with the about overlay hidden and its views not clickable; null is passed because
        // no view triggered the call.
        aboutClosePressed(null)
        // A photo is fetched only when the intro is not opened and nothing usable was loaded; if
        // the intro opens, onRestart fetches on return instead.
        if (!showIntroIfNeeded() && photo == null) {
            fetchPhoto()
        }
    }

    private fun setupWindow() {
        // The flags are added before the content view is set, so the layout draws under the status
        // and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        setContentView(R.layout.activity_main)
    }

    private fun setupLocalReceivers() {
        val newPhotoFilter = IntentFilter(UnsplashWallpaperService.PHOTO_RECEIVED)
        newPhotoReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Rereads the stored record and cached image, which also clears the loading
                // overlay when a record is stored.
                loadPhoto()
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(newPhotoReceiver, newPhotoFilter)

        val errorFilter = IntentFilter(UnsplashWallpaperService.ERROR)
        errorReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                setLoading(false)
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, errorFilter)
    }

    private fun setupDownloadReceiver() {
        downloadReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // Checks the action again even though the filter already limits it to this one.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                    onDownloadCompleted()
                }
            }
        }
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onDestroy() {
        // Each receiver registered in onCreate is removed here, before super.onDestroy, so none is
        // called on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newPhotoReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver)
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    private fun showIntroIfNeeded(): Boolean {
        // The intro opens on each launch until something stores true under the intro-viewed key;
        // this method only reads that key.
        val preferences = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        val introViewed = preferences.getBoolean(getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), false)
        if (!introViewed) {
            val intro = Intent(this, IntroActivity::class.java)
            startActivity(intro)
            // True tells onCreate to skip fetching, since the intro is now in front.
            return true
        }
        return false
    }

    override fun onRestart() {
        super.onRestart()
        // Covers the return from the intro, or a stop before any photo parsed.
        if (photo == null) {
            fetchPhoto()
        }
    }

    private fun setLoading(loading: Boolean) {
        val imageTouchableOverlay = findViewById<View>(R.id.imageTouchabeOverlay)
        // While loading, the touch overlay on the image takes no taps.
        imageTouchableOverlay.isClickable = !loading
        val loadingOverlay = findViewById<View>(R.id.loadingOverlay)
        // Only alpha shows or hides the loading overlay; it is never removed from the layout.
        loadingOverlay.alpha = if (loading) 1f else 0f
    }

    fun loadPhoto() {
        val preferences = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        // An absent record reads as the empty default, in which case nothing is loaded and photo
        // keeps its value.
        val photoString = preferences.getString(getString(R.string.PREFERENCE_PHOTO_KEY), "")
        if (photoString != "") {
            try {
                val photo = JSONObject(photoString)
                val filename = cacheDir.absolutePath + "/photo.jpg"
                // decodeFile returns null if the file is missing or can't be decoded, and the
                // image view then shows no bitmap.
                val photoBitmap = BitmapFactory.decodeFile(filename)

                val imageView = findViewById<ImageView>(R.id.imageView)
                imageView.setImageBitmap(photoBitmap)
                // The overlay is cleared before the user fields are read, so a record that lacks
                // them still ends the loading state.
                setLoading(false)
                val scrollView = findViewById<HorizontalScrollView>(R.id.scrollView)
                // Resets the horizontal pan to the left edge for the new image.
                scrollView.scrollTo(0,0)

                val user = photo.getJSONObject("user")
                val profileImages = user.getJSONObject("profile_image")
                val profileImageUrl = profileImages.getString("medium")
                val profileImageView = findViewById<ImageView>(R.id.creditPhoto)
                // Loads the avatar through the load extension with a circular transform.
                profileImageView.load(profileImageUrl) { it.transform(CircleTransform()) }
                val userName = user.getString("name")
                val credit = findViewById<TextView>(R.id.credit)
                credit.text = userName

                // Assigned last, so a record that fails on any key above leaves the previous photo
                // in place. For example, a record without a user object throws at the first
                // lookup, and photo stays null on first launch.
                this.photo = photo
            } catch (e: JSONException) {
                e.printStackTrace()
                Sentry.capture(e)
            }
        }
    }

    // TOOLBAR

    fun unsplashLogoPressed(view: View) {
        // Fades the about overlay in and makes it and its button take taps; aboutClosePressed
        // undoes both.
        val aboutOverlay = findViewById<View>(R.id.AboutOverlay)
        aboutOverlay.animate().alpha(1f)
        aboutOverlay.isClickable = true
        val visitUnsplashButton = findViewById<View>(R.id.aboutVisitUnsplash)
        visitUnsplashButton.isClickable = true

        val event = Structured.builder().category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(R.string.EVENT_PRESSED_UNSPLASH_LOGO)).build()
        Tracker.instance().track(event)
    }

    fun aboutClosePressed(view: View?) {
        val aboutOverlay = findViewById<View>(R.id.AboutOverlay)
        aboutOverlay.animate().alpha(0f)
        // Without this, the faded-out overlay would still catch taps meant for the views beneath
        // it.
        aboutOverlay.isClickable = false
        val visitUnsplashButton = findViewById<View>(R.id.aboutVisitUnsplash)
        visitUnsplashButton.isClickable = false
    }

    fun visitUnsplashPressed(view: View) {
        val url = "https://elnofen.com"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)

        val event = Structured.builder().category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(R.string.EVENT_PRESSED_VISIT_UNSPLASH_WEB)).build()
        Tracker.instance().track(event)
    }

    // PHOTO

    fun creditPressed(view: View) {
        // Does nothing when no photo has loaded.
        photo?.let {
            try {
                // Opens the profile page from user.links.html. A missing key throws, the error is
                // reported, and no event is tracked.
                val url = it.getJSONObject("user").getJSONObject("links").getString("html")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)

                val event = Structured.builder().category(getString(R.string.SCREENVIEW_MAIN))
                        .action(getString(R.string.EVENT_PRESSED_PHOTO_CREDIT)).build()
                Tracker.instance().track(event)
            } catch (e: JSONException) {
                e.printStackTrace()
                Sentry.capture(e)
            }
        }
    }

    fun imagePressed(view: View) {
        // Row order sets the positions onPhotoActionClicked acts on: 0 is change, 1 is download
        // and 2 is view on web. Without a photo only row 0 exists.
        val actionList = arrayListOf<ActionItem>()
        actionList.add(ActionItem(R.string.menu_photo_action_change_wallpaper, R.drawable.ic_refresh))
        photo?.let {
            actionList.add(ActionItem(R.string.menu_photo_action_download, R.drawable.ic_file_download))
            actionList.add(ActionItem(R.string.menu_photo_action_view_on_unsplash, R.drawable.ic_unsplash))
        }
        val actions = actionList.toTypedArray()
        val dialog = PhotoActionsDialogFragment.newInstance(actions)
        dialog.show(supportFragmentManager, "dialog")
    }

    override fun onPhotoActionClicked(position: Int) {
        var eventId = 0
        when (position) {
            0 -> {
                fetchPhoto()
                eventId = R.string.EVENT_PRESSED_CHANGE_WALLPAPER
            }
            1 -> {
                downloadPhoto()
                eventId = R.string.EVENT_PRESSED_DOWNLOAD
            }
            2 -> {
                viewPhotoOnUnsplash()
                eventId = R.string.EVENT_PRESSED_VIEW_PHOTO_ON_WEB
            }
            else -> {}
        }
        val event = Structured.builder().category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(eventId)).build()
        Tracker.instance().track(event)
    }

    private fun fetchPhoto() {
        // The overlay stays up until the service broadcasts a new photo or an error.
        setLoading(true)
        val intent = Intent(this, UnsplashWallpaperService::class.java)
        intent.action = MANUAL_UPDATE
        startService(intent)
    }

    private fun downloadPhoto() {
        photo?.let {
            try {
                val id = it.getString("id")
                val user = it.getJSONObject("user")
                val firstName = user.getString("first_name").lowercase(Locale.getDefault())
                val lastName = user.getString("last_name").lowercase(Locale.getDefault())

                // For first_name X, last_name Y and id z9 the title is x-y-z9.jpg. It is only the
                // title shown in the download notification, not a destination path.
                val filename = "$firstName-$lastName-$id.jpg"
                val url = it.getJSONObject("links").getString("download")
                val request = DownloadManager.Request(Uri.parse(url))
                request.setTitle(filename)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // enqueue returns at once; completion arrives later through downloadReceiver.
                downloadManager.enqueue(request)

                downloadToast = Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG)
                downloadToast!!.show()
            } catch (e: JSONException) {
                e.printStackTrace()
                Sentry.capture(e)
            }
        }
    }

    private fun onDownloadCompleted() {
        // Null when no download was started from this activity.
        downloadToast?.cancel()
        val rootView = findViewById<View>(R.id.rootView)
        // Context.getColor exists only from API 23; older versions use the resources call.
        val colorWhite = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.colorWhite) else resources.getColor(R.color.colorWhite)
        val snackbar = Snackbar.make(rootView, "Photo downloaded.", Snackbar.LENGTH_LONG)
        snackbar.setActionTextColor(colorWhite)
        // The action opens the system's downloads list rather than the file itself.
        snackbar.setAction("OPEN") {
            val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            startActivity(intent)
        }
        snackbar.show()
    }

    private fun viewPhotoOnUnsplash() {
        photo?.let {
            try {
                // Uses the photo's own links.html, unlike creditPressed, which uses the user's.
                val url = it.getJSONObject("links").getString("html")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
                Sentry.capture(e)
            }
        }
    }

    companion object {
        /**
         * Intent action that fetchPhoto puts on the service start.
         */
        val MANUAL_UPDATE = "com.elnofen.wallpapers.intent.action.MANUAL_UPDATE"
    }
}
