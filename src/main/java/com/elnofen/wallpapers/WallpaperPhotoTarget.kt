/*
 * Picasso target that applies a downloaded bitmap as the wallpaper and records an analytics event.
 * It then caches the image as a JPEG and finally runs the completion supplied by
 * UnsplashWallpaperService. A failed load, a null bitmap or any exception in these steps
 * broadcasts ERROR instead, and the completion is skipped.
 */
package com.elnofen.wallpapers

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

import io.sentry.Sentry

import java.io.File
import java.io.FileOutputStream

class WallpaperPhotoTarget(private val context: Context,
                           private val isBackgroundUpdate: Boolean,
                           private val cacheDir: File,
                           private val completion: Runnable) : Target {
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        broadcastError()
    }

    override fun onBitmapLoaded(bmp: Bitmap?, from: Picasso.LoadedFrom?) {
        if (bmp != null) {
            try {
                // Below API 24 only the home-screen wallpaper is set. From Nougat on, the bitmap
                // goes to both the home and lock screens, with no crop (null) and backup allowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    WallpaperManager.getInstance(context).setBitmap(bmp)
                } else {
                    WallpaperManager.getInstance(context).setBitmap(bmp, null, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
                }

                // The event property records whether the alarm or the user triggered the update.
                val updateType = if (isBackgroundUpdate) R.string.EVENT_PROPERTY_UPDATE_BACKGROUND else R.string.EVENT_PROPERTY_UPDATE_MANUAL
                val event = Structured.builder()
                        .category(context.getString(R.string.CATEGORY_WALLPAPERS))
                        .action(context.getString(R.string.EVENT_UPDATED_WALLPAPER))
                        .property(context.getString(updateType))
                        .build()
                // Requires Tracker.init to have run earlier. If it has not, any exception lands in
                // the catch below.
                Tracker.instance().track(event)

                // Overwrites a single photo.jpg in the cache directory on each update, at JPEG
                // quality 100.
                val filename = cacheDir.absolutePath + "/photo.jpg"
                val out = FileOutputStream(filename)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.close()
                // Runs only after every step above succeeds. Because of this, the photo JSON is
                // saved and PHOTO_RECEIVED is sent only for a wallpaper that was actually applied.
                completion.run()
            } catch (e: Exception) {
                e.printStackTrace()
                Sentry.capture(e)
                broadcastError()
            }
        } else {
            broadcastError()
        }
    }

    private fun broadcastError()
    {
        val broadcastIntent = Intent(UnsplashWallpaperService.ERROR)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
    }
}
