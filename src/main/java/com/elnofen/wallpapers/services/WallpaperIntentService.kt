/*
 * Runs one wallpaper update for each non-null intent on the IntentService worker thread, flagging
 * it as a background update when the action matches.
 */
package com.elnofen.wallpapers.services

import android.app.IntentService
import android.content.Intent
import com.elnofen.wallpapers.helpers.WallpaperUpdater

class WallpaperIntentService: IntentService("WallpaperIntentService") {
    private val wallpaperUpdater = WallpaperUpdater(this)

    override fun onHandleIntent(intent: Intent?) {
        if(intent != null) {
            // Only the SCHEDULED_UPDATE action counts as background; any other action, or none,
            // gives a foreground update.
            val isBackgroundUpdate = intent.action == WallpaperJobService.SCHEDULED_UPDATE
            wallpaperUpdater.updateWallpaper(isBackgroundUpdate)
        }
    }
}
