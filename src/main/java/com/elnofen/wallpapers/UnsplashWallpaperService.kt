/*
 * Runs one wallpaper update per intent on the IntentService worker thread. It first checks that
 * the API host is reachable. It then asks the API for a random photo sized to the screen height
 * and passes the photo's "custom" image URL to Picasso, using a WallpaperPhotoTarget that sets the
 * wallpaper. After that succeeds, the target's completion saves the photo JSON to shared
 * preferences and broadcasts PHOTO_RECEIVED locally. Every failure along the way broadcasts ERROR
 * instead. Intents carrying the alarm action count as background updates, which also initializes
 * analytics here and is tagged in the tracked event.
 */
package com.elnofen.wallpapers

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.DisplayMetrics
import android.view.WindowManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import io.sentry.Sentry

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONException
import org.json.JSONObject

class UnsplashWallpaperService : IntentService("UnsplashWallpaperService") {

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds it strongly until the
     * bitmap arrives.
     */
    lateinit var target: WallpaperPhotoTarget

    private lateinit var requestQueue: RequestQueue

    /**
     * Reset from each intent's action. The listener copies it into a local so a later intent
     * cannot change what an earlier load reports.
     */
    var isBackgroundUpdate: Boolean = false

    companion object {
        /**
         * Local broadcast actions sent by both this service and WallpaperPhotoTarget.
         */
        val ERROR = "com.elnofen.wallpapers.intent.action.SERVICE_ERROR"
        val PHOTO_RECEIVED = "com.elnofen.wallpapers.intent.action.SERVICE_PHOTO_RECEIVED"
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            isBackgroundUpdate = intent.action == UnsplashWallpapersAlarmReceiver.ALARM_UPDATE

            // A blocking connect with a 1000 ms timeout. If it fails, ERROR is broadcast and no
            // request is made.
            if (!isHostReachable("api.elnofen.com", 80, 1000)) {
                val broadcastIntent = Intent(ERROR)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
                return
            }

            // Analytics is initialized here only for alarm-driven runs.
            if (isBackgroundUpdate) SetupHelper.setupAnalytics(this)

            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            // The height in physical pixels becomes the h query parameter, so the returned image
            // matches the screen height.
            val height = metrics.heightPixels

            requestQueue = Volley.newRequestQueue(this)
            // One queue per run, stopped once its request has answered; a later run may replace
            // the field by then.
            val queue = requestQueue
            val clientId = this.getString(R.string.UNSPLASH_CLIENT_ID)
            val collectionId = getString(R.string.COLLECTION_ID)
            val url = "https://api.elnofen.com/photos/random?client_id=" + clientId + "&collections=" + collectionId + "&h=" + height

            // Volley delivers these listeners on the main thread after onHandleIntent has already
            // returned.
            val request = JsonObjectRequest(Request.Method.GET, url, null,
                    Response.Listener<JSONObject> {photo ->
                        queue.stop()
                        try {
                            // Copied into locals so the runnable and target do not depend on
                            // fields that a later run may overwrite.
                            val baseContext = this.baseContext
                            val backgroundUpdate = isBackgroundUpdate
                            val cacheDirectory = cacheDir
                            val runnable = Runnable {
                                savePhotoObject(photo)
                                val broadcastIntent = Intent(PHOTO_RECEIVED)
                                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcastIntent)
                            }
                            target = WallpaperPhotoTarget(baseContext, backgroundUpdate, cacheDirectory, runnable)

                            val urls = photo.getJSONObject("urls")
                            // A missing "urls" or "custom" key throws JSONException, which leads
                            // to the ERROR broadcast below.
                            val imageURL = urls.getString("custom")
                            Picasso.with(applicationContext).load(imageURL).into(target)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Sentry.capture(e)
                            val broadcastIntent = Intent(ERROR)
                            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcastIntent)
                        }
                    },
                    Response.ErrorListener { error ->
                        queue.stop()
                        error.printStackTrace()
                        Sentry.capture(error)
                        val broadcastIntent = Intent(ERROR)
                        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcastIntent)
                    })

            // 15 s timeout with up to 2 retries. The default backoff multiplier of 1 doubles the
            // timeout on each retry.
            request.setRetryPolicy(DefaultRetryPolicy(15000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // onHandleIntent returns right after queuing the request. The rest of the work happens
            // in the callbacks above.
            requestQueue.add(request)
        }
    }

    /**
     * Stores the whole photo JSON as one string under the configured key. Because apply() writes
     * asynchronously, a reader in the same process sees the new value at once.
     */
    internal fun savePhotoObject(photo: JSONObject) {
        val photoString = photo.toString()
        val preferences = getSharedPreferences(getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(getString(R.string.PREFERENCE_PHOTO_KEY), photoString)
        editor.apply()
    }

    private fun isHostReachable(host: String, port: Int, timeout: Int): Boolean {
        val socket = Socket()
        return try {
            // DNS lookup failures surface as IOException, so they also yield false.
            val socketAddress = InetSocketAddress(InetAddress.getByName(host), port)
            socket.connect(socketAddress, timeout)
            socket.close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
