package com.elnofen.wallpapers

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.elnofen.wallpapers.ui.MainActivity
import com.elnofen.wallpapers.ui.PhotoActionsDialogFragment
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileOutputStream
import java.time.Duration

/** A photo as the API gives it, with every field the app reads. */
fun photoJson(id: String = "x1", name: String = "Ann Lee"): JSONObject = JSONObject("""{"id":"$id",
    "urls":{"custom":"http://localhost/none.jpg"},
    "links":{"html":"https://photos.example/$id","download":"http://localhost/download/$id"},
    "user":{"name":"$name","first_name":"Ann","last_name":"Lee","links":{"html":"https://photos.example/@ann"},
    "profile_image":{"medium":"http://localhost/avatar/$id"}}}""")

/** Stores what a finished update leaves: the photo JSON (when given), and the intro as seen (when asked). */
fun store(photo: JSONObject?, introViewed: Boolean = true) {
    val context: Context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences(context.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE).edit()
            .putBoolean(context.getString(R.string.PREFERENCE_INTRO_VIEWED_KEY), introViewed)
            .putString(context.getString(R.string.PREFERENCE_PHOTO_KEY), photo?.toString() ?: "").commit()
    FileOutputStream("${context.cacheDir}/photo.jpg").use {
        Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
}

fun storedPhoto(): String {
    val context: Context = RuntimeEnvironment.getApplication()
    return context.getSharedPreferences(context.getString(R.string.PREFERENCE_FILE_KEY), Context.MODE_PRIVATE)
            .getString(context.getString(R.string.PREFERENCE_PHOTO_KEY), "")!!
}

fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Lets the main looper and the app's own threads run until [done], for a minute at most. */
fun idleUntil(done: () -> Boolean) {
    for (round in 1..300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        if (done()) return
        Thread.sleep(200)
    }
    throw AssertionError("still waiting after a minute")
}

/** Taps the photo, then the sheet's row at [row]; returns the rows the sheet showed. */
fun pickRow(activity: MainActivity, row: Int?): Int {
    activity.findViewById<View>(R.id.imageTouchabeOverlay).performClick()
    idle()
    val sheet = activity.supportFragmentManager.findFragmentByTag("dialog") as PhotoActionsDialogFragment
    val list = sheet.view as RecyclerView
    if (row != null) list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    idle()
    return list.adapter!!.itemCount
}
