/*
 * Receives a bitmap from Picasso and sets it as the device wallpaper, records an analytics event,
 * caches the image as a JPEG in the given directory, then runs the completion callback. A failed
 * load, a null bitmap or an exception in any of these steps sends the ERROR local broadcast
 * instead, so completion runs only when every step succeeded. The background flag only chooses
 * which analytics property is reported.
 */
package com.elnofen.wallpapers.helpers

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import com.snowplowanalytics.snowplow.tracker.Tracker
import com.snowplowanalytics.snowplow.tracker.events.Structured
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.elnofen.wallpapers.R
import java.io.File
import java.io.FileOutputStream

class WallpaperPhotoTarget(private val context: Context, private val isBackgroundUpdate : Boolean, private val cacheDir: File, private val completion: Runnable) : Target {


    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        // If picture not loaded - error
        broadcastError()

    }

    override fun onBitmapLoaded(bmp: Bitmap?, from: Picasso.LoadedFrom?) {

        // If picture not loaded - error
        if (bmp == null) {
            broadcastError()
        }
        else {

            try {
                /*
                If the app is run on API level 24 (Nougat) or higher, and the user has also set a separate wallpapers for
                home and lock screen in the system, setWallpaper() sets both wallpapers.
                */
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    WallpaperManager.getInstance(context).setBitmap(bmp)

                }
                else {
                    // On API 24 and up the flags apply the bitmap to both the lock and home
                    // screens; the null crop hint uses the whole image and true allows backup.
                    WallpaperManager.getInstance(context).setBitmap(bmp, null, true, WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM)
                }
                // Track
                val updateType = if (isBackgroundUpdate) R.string.EVENT_PROPERTY_UPDATE_BACKGROUND else R.string.EVENT_PROPERTY_UPDATE_MANUAL

                val tracker = Tracker.instance()
                val event = Structured.builder()
                        .category(context.getString(R.string.CATEGORY_WALLPAPERS))
                        .action(context.getString(R.string.EVENT_UPDATED_WALLPAPER))
                        .property(context.getString(updateType))
                        .build()
                tracker.track(event)

                // Cache photo
                val filename = cacheDir.getAbsolutePath() + "/photo.jpg"
                // The same photo.jpg is overwritten each time, so the cache holds only the latest
                // wallpaper, at full JPEG quality.
                val out = FileOutputStream(filename)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.close()


                // Runs only after the wallpaper, tracking and cache steps have all succeeded; if
                // completion itself throws, the catch still broadcasts ERROR.
                completion.run()
            } catch (e: Exception) {
                e.printStackTrace()
                broadcastError()
            }

        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app get it.
     */
    private fun broadcastError() {
        val broadcastIntent = Intent(WallpaperUpdater.ERROR)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }
}
