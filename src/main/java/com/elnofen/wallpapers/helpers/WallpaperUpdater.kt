/*
 * Fetches a random photo description from the API, downloads its image through Picasso into a
 * WallpaperPhotoTarget, and on success stores the photo JSON in shared preferences and broadcasts
 * PHOTO_UPDATED. An unreachable host, a Volley error, a missing JSON field or a target failure
 * each broadcasts ERROR instead. Listeners learn the outcome only through these two local
 * broadcasts. The reachability check does blocking network I/O on the calling thread, so
 * updateWallpaper has to be called off the main thread.
 */
package com.elnofen.wallpapers.helpers

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso
import com.elnofen.wallpapers.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

class WallpaperUpdater(internal var context: Context) {

    lateinit private var requestQueue: RequestQueue
    /**
     * Held in a field because Picasso keeps targets only weakly, and an unreferenced target could
     * be dropped before the bitmap arrives.
     */
    lateinit private var target: WallpaperPhotoTarget

    /**
     * Defaults to false, which is reported as a manual update.
     */
    fun updateWallpaper(isBackgroundUpdate: Boolean = false) {

        // Test connection to the host
        if (!isHostReachable("api.elnofen.com", 80, 1000)) {
            // Broadcast error

            val broadcastIntent = Intent(ERROR)
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)

        }
        else {
            // Init report of event
            if (isBackgroundUpdate) {
                // Analytics may not be initialized yet when running in the background
                SetupHelper.setupAnalytics(context)
            }


            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            // The screen height in pixels lets the API size the custom image, for example 1920 on
            // a portrait 1080x1920 display.
            var height = metrics.heightPixels
            requestQueue = Volley.newRequestQueue(context)
            // One queue per update, stopped once its request has answered; a later update may
            // replace the field by then.
            val queue = requestQueue
            var clientId = context.getString(R.string.UNSPLASH_CLIENT_ID)
            val collectionId = context.getString(R.string.COLLECTION_ID)

            var url = "https://api.elnofen.com/photos/random?client_id=" + clientId + "&collections=" + collectionId + "&h=" + height

            val request = JsonObjectRequest(
                    Request.Method.GET, url, null,
                    { photo ->
                        queue.stop()
                        // Only JSONException is caught here; the response has to carry the image
                        // address at urls.custom.
                        try {
                            target = WallpaperPhotoTarget(context, isBackgroundUpdate, context.getCacheDir(), Runnable {
                                // Save photo
                                savePhotoObject(photo)
                                // Change image to current
                                val photoUpdatedIntent = Intent(PHOTO_UPDATED)
                                LocalBroadcastManager.getInstance(context).sendBroadcast(photoUpdatedIntent)

                            })
                            var imageURL = photo.getJSONObject("urls").getString("custom")
                            // Loading is asynchronous: the target receives the bitmap later and
                            // then runs the Runnable above.
                            Picasso.with(context).load(imageURL).into(target)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            val broadcastIntent = Intent(ERROR)
                            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                        }

                        },
                    {error ->
                        queue.stop()
                        error.printStackTrace()
                        val broadcastIntent = Intent(ERROR)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)
                    })

            // Each attempt times out after 15 s and up to 2 retries follow; with the default
            // multiplier of 1, the timeout doubles on each retry (15, 30, 60 s).
            request.retryPolicy = DefaultRetryPolicy(
                    15000, // 15 seconds at all
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            // Add the request to the RequestQueue.
            requestQueue.add(request)

        }

    }

    /**
     * Stores the whole photo JSON as one string, so each call replaces the previous photo; apply
     * writes it to disk asynchronously.
     */
    internal fun savePhotoObject(photo: JSONObject) {
        val photoString = photo.toString()
        val sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(context.getString(R.string.PREFERENCE_PHOTO_KEY), photoString)
        editor.apply()
    }
    // check host for reachable
    private fun isHostReachable(host: String, port: Int, timeout: Int): Boolean {
        // Returns true only if a TCP connect completes within timeout ms; the DNS lookup before it
        // is not bounded by that timeout.
        val socket = Socket()
        try {
            val address = InetAddress.getByName(host)
            val socketAddress = InetSocketAddress(address, port)
            socket.connect(socketAddress, timeout)
            socket.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Action strings for the two local broadcasts that receivers filter on.
     */
    companion object {
        val PHOTO_UPDATED = "com.elnofen.wallpapers.intent.action.SERVICE_PHOTO_RECEIVED"
        val ERROR = "com.elnofen.wallpapers.intent.action.SERVICE_ERROR"
    }
}
