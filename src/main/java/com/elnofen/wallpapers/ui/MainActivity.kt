/*
 * Shows the current wallpaper photo and its author credit, and turns taps into actions: fetching a
 * new photo through WallpaperIntentService, queueing a download with the system DownloadManager,
 * or opening web pages. Photo metadata is read as JSON from shared preferences and the image from
 * photo.jpg in the cache directory. loadPhoto reads both and stores the parsed object in photo,
 * which the credit, download and web actions check before use. Local broadcasts from
 * WallpaperUpdater reload the photo or clear the loading overlay, and a system broadcast signals
 * finished downloads. Receivers are registered in onCreate before any UI work and removed in
 * onDestroy, and most user actions are also tracked as structured events.
 */
package com.elnofen.wallpapers.ui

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

import com.snowplowanalytics.snowplow.tracker.Tracker
import com.snowplowanalytics.snowplow.tracker.events.ScreenView
import com.snowplowanalytics.snowplow.tracker.events.Structured
import com.elnofen.wallpapers.R
import com.elnofen.wallpapers.helpers.CircleTransform
import com.elnofen.wallpapers.helpers.SetupHelper
import com.elnofen.wallpapers.helpers.WallpaperUpdater
import com.elnofen.wallpapers.helpers.load
import com.elnofen.wallpapers.services.WallpaperIntentService

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), PhotoActionsDialogFragment.Listener {
    companion object {
        /**
         * Action put on the intent sent to WallpaperIntentService whenever this screen asks for a
         * new wallpaper, either from a tap or because no photo is stored.
         */
        val MANUAL_UPDATE = "com.elnofen.wallpapers.intent.action.MANUAL_UPDATE"
    }

    /**
     * Parsed metadata of the photo on screen. It stays null until loadPhoto succeeds, and while it
     * is null onCreate and onRestart fetch a photo and imagePressed offers only the change action.
     */
    private var photo: JSONObject? = null
    /**
     * Kept so onDownloadCompleted can cancel the long "Downloading..." toast. Each download
     * replaces it, so only the latest toast is held.
     */
    private var downloadToast: Toast? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private lateinit var photoUpdatedReceiver: BroadcastReceiver
    private lateinit var errorReceiver: BroadcastReceiver
    /**
     * Registered on the activity itself rather than through LocalBroadcastManager, because
     * DownloadManager sends its completion broadcast through the system. It is unregistered
     * separately in onDestroy.
     */
    private lateinit var downloadReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize telemetry.
        SetupHelper.setupSentry(this)
        SetupHelper.setupAnalytics(this)

        // Setup Alarm for Wallpaper updates.
        SetupHelper.setupAlarm(this)

        // Register local receivers.
        setupLocalReceivers()

        // Setup download receiver.
        setupDownloadReceiver()

        // Track screen view.
        Tracker.instance().track(ScreenView.builder().id(getString(R.string.SCREENVIEW_MAIN)).build())

        // Setup UI.
        setupWindow()
        // loadPhoto looks up views, so setupWindow must set the content view first. loadPhoto also
        // sets photo, which the check below reads.
        loadPhoto()
        // Called with a null view so the screen starts with the about overlay hidden and its
        // buttons not clickable.
        aboutClosePressed(null)

        // Show intro, if this is the first time the user launches the app.
        // Otherwise, request a new photo from Unsplash.
        if (!showIntroIfNeeded() && photo == null) {
            // When the intro is shown, nothing is fetched here. onRestart fetches when the user
            // comes back if photo is still null.
            fetchPhoto()
        }
    }

    private fun setupWindow() {
        // Translucent status and navigation bars let the photo draw under the system bars. Both
        // flags are added before setContentView.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        setContentView(R.layout.activity_main)
    }

    private fun setupLocalReceivers() {
        // PHOTO_UPDATED triggers a reload from preferences and the cache file. Each receiver is
        // kept in a field so onDestroy can unregister the same instance.
        var intentFilter = IntentFilter(WallpaperUpdater.PHOTO_UPDATED)
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loadPhoto()
            }
        }.also { photoUpdatedReceiver = it }, intentFilter)

        // ERROR only hides the loading overlay, so the previous photo stays on screen.
        intentFilter = IntentFilter(WallpaperUpdater.ERROR)
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                setLoading(false)
            }
        }.also { errorReceiver = it }, intentFilter)
    }

    private fun setupDownloadReceiver() {
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                    onDownloadCompleted()
                }
            }
        }.also { downloadReceiver = it }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(photoUpdatedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver)
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    private fun showIntroIfNeeded(): Boolean {
        // Returns true when it has started the intro activity, which tells onCreate to skip
        // fetching. The flag defaults to false, so the intro shows until the key is stored as
        // true. This method only reads the key and never writes it.
        val prefs = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        val introViewed = prefs.getBoolean(getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), false)
        if (!introViewed) {
            val intent = Intent(this@MainActivity, IntroActivity::class.java)
            startActivity(intent)
            return true
        }

        return false
    }

    override fun onRestart() {
        super.onRestart()

        // Request a new photo from Unsplash if one has not been fetched.
        if (photo == null) {
            fetchPhoto()
        }
    }

    private fun setLoading(loading: Boolean) {
        // Turns off clicks on the image overlay while loading. The loading overlay is shown and
        // hidden through alpha, not visibility.
        val imageOverlay: View = findViewById(R.id.imageTouchabeOverlay)
        imageOverlay.isClickable = !loading

        val uiOverlay: View = findViewById(R.id.loadingOverlay)
        uiOverlay.alpha = if (loading) 1f else 0f
    }

    fun loadPhoto() {
        val prefs = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        // An empty string means no photo is stored yet. In that case the screen is left unchanged
        // and photo stays null.
        val photoString = prefs.getString(getString(R.string.PREFERENCE_PHOTO_KEY), "")
        if (photoString != "") {
            try {
                val photo = JSONObject(photoString)

                // The bitmap comes from a fixed cache file, separate from the JSON. decodeFile
                // returns null when the file is missing or cannot be decoded, and that leaves the
                // image view empty.
                val photoBitmap = BitmapFactory.decodeFile("${cacheDir.absolutePath}/photo.jpg")

                val imageView: ImageView = findViewById(R.id.imageView)
                imageView.setImageBitmap(photoBitmap)
                // The loading overlay is cleared as soon as the image is set, before the credit
                // fields are parsed, so a JSON error further down still ends the loading state.
                setLoading(false)

                val scrollView: HorizontalScrollView = findViewById(R.id.scrollView)
                // Resets the horizontal pan to the left edge for each newly loaded photo.
                scrollView.scrollTo(0, 0)

                val user = photo.getJSONObject("user")
                val url = user.getJSONObject("profile_image").getString("medium")
                val creditPhotoImageView : ImageView = findViewById(R.id.creditPhoto)
                creditPhotoImageView.load(url) {
                    transform(CircleTransform())
                }

                val name = user.getString("name")
                val creditTextView : TextView = findViewById(R.id.credit)
                creditTextView.text = name

                // Assigned last. A JSON error in any earlier step leaves the previous photo
                // object, or null, in place even though the bitmap has already changed.
                this.photo = photo
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun unsplashLogoPressed(view: View) {
        val aboutPage: View = findViewById(R.id.AboutOverlay)
        // The about overlay is shown and hidden only through alpha, so its clickability is
        // switched along with it to keep an invisible overlay from catching taps.
        aboutPage.animate().alpha(1f)
        aboutPage.isClickable = true

        val visitUnsplashButton: View = findViewById(R.id.aboutVisitUnsplash)
        visitUnsplashButton.isClickable = true

        val unsplashLogoPressedEvent = Structured
                .builder()
                .category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(R.string.EVENT_PRESSED_UNSPLASH_LOGO))
                .build()
        Tracker.instance().track(unsplashLogoPressedEvent)
    }

    fun aboutClosePressed(view: View?) {
        val aboutPage: View = findViewById(R.id.AboutOverlay)
        aboutPage.animate().alpha(0f)
        aboutPage.isClickable = false

        val visitUnsplashButton: View = findViewById(R.id.aboutVisitUnsplash)
        visitUnsplashButton.isClickable = false
    }

    fun visitUnsplashPressed(view: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://elnofen.com"))
        startActivity(intent)

        val visitUnsplashPressedEvent = Structured
                .builder()
                .category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(R.string.EVENT_PRESSED_VISIT_UNSPLASH_WEB))
                .build()
        Tracker.instance().track(visitUnsplashPressedEvent)
    }

    fun creditPressed(view: View) {
        if (photo != null) {
            try {
                // Opens the author's profile page from user.links.html. A missing key throws
                // JSONException, which is printed, and the tap then does nothing.
                val url = photo!!.getJSONObject("user").getJSONObject("links").getString("html")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)

                val creditPressedEvent = Structured
                        .builder()
                        .category(getString(R.string.SCREENVIEW_MAIN))
                        .action(getString(R.string.EVENT_PRESSED_PHOTO_CREDIT))
                        .build()
                Tracker.instance().track(creditPressedEvent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun imagePressed(view: View) {
        val actions: MutableList<ActionItem> = mutableListOf()
        // The change action always comes first. Download and view rows are added only when a photo
        // exists, and their order must match positions 0, 1 and 2 in onPhotoActionClicked.
        actions.add(ActionItem(R.string.menu_photo_action_change_wallpaper, R.drawable.ic_refresh))
        if (photo != null) {
            actions.add(ActionItem(R.string.menu_photo_action_download, R.drawable.ic_file_download))
            actions.add(ActionItem(R.string.menu_photo_action_view_on_unsplash, R.drawable.ic_unsplash))
        }
        val photoActionsDialog = PhotoActionsDialogFragment.newInstance(
                actions.toTypedArray())
        photoActionsDialog.show(supportFragmentManager, "dialog")
    }

    override fun onPhotoActionClicked(position: Int) {
        // position is the row index in the sheet built by imagePressed: 0 fetches, 1 downloads and
        // 2 opens the photo page. Each branch also picks the string resource that is tracked as
        // the event action.
        var eventId = 0
        when (position) {
            0 -> {
                eventId = R.string.EVENT_PRESSED_CHANGE_WALLPAPER
                fetchPhoto()
            }
            1 -> {
                eventId = R.string.EVENT_PRESSED_DOWNLOAD
                downloadPhoto()
            }
            2 -> {
                eventId = R.string.EVENT_PRESSED_VIEW_PHOTO_ON_WEB
                viewPhotoOnUnsplash()
            }
        }

        val imagePressedEvent = Structured
                .builder()
                .category(getString(R.string.SCREENVIEW_MAIN))
                .action(getString(eventId))
                .build()
        Tracker.instance().track(imagePressedEvent)
    }

    private fun fetchPhoto() {
        // The overlay is shown before the service starts. It is hidden again when the
        // PHOTO_UPDATED broadcast reloads the photo or when the ERROR broadcast arrives.
        setLoading(true)

        val intent = Intent(this, WallpaperIntentService::class.java)
        intent.action = MANUAL_UPDATE
        startService(intent)
    }

    private fun downloadPhoto() {
        if (photo != null) {
            try {
                val id = photo!!.getString("id")

                val user = photo!!.getJSONObject("user")
                val firstName = user.getString("first_name").toLowerCase()
                val lastName = user.getString("last_name").toLowerCase()
                // For example, first name "X", last name "Y" and id "abc" give "x-y-abc.jpg".
                // toLowerCase uses the default locale. The name is used only as the request title.
                val filename = "$firstName-$lastName-$id.jpg"

                val url = photo!!.getJSONObject("links").getString("download")
                val request = DownloadManager.Request(Uri.parse(url))
                request.setTitle(filename)
                // The system notification stays visible during the download and remains after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)

                downloadToast = Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG)
                downloadToast!!.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    private fun onDownloadCompleted() {
        if (downloadToast != null) {
            downloadToast!!.cancel()
        }
        val rootView: View = findViewById(R.id.rootView)
        val color: Int
        // Context.getColor exists from API 23. Older versions use the deprecated Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getColor(R.color.colorWhite)
        } else {
            @Suppress("DEPRECATION")
            color = resources.getColor(R.color.colorWhite)
        }
        Snackbar.make(rootView, "Photo downloaded.", Snackbar.LENGTH_LONG)
                .setActionTextColor(color)
                .setAction("OPEN") {
                    // OPEN shows the system's downloads list rather than opening the downloaded
                    // file.
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                    startActivity(intent)
                }
                .show()
    }


    private fun viewPhotoOnUnsplash() {
        if (photo != null) {
            try {
                // Uses the photo's own page from links.html, whereas creditPressed uses the
                // author's page under user.links.
                val url = photo!!.getJSONObject("links").getString("html")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
