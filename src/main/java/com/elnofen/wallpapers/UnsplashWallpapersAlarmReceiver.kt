/*
 * Receives the daily alarm and starts UnsplashWallpaperService with the ALARM_UPDATE action, so
 * the service treats the run as a background update.
 */
package com.elnofen.wallpapers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UnsplashWallpapersAlarmReceiver : BroadcastReceiver() {

    companion object {
        val ALARM_UPDATE = "com.elnofen.wallpapers.intent.action.ALARM_UPDATE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val i = Intent(context, UnsplashWallpaperService::class.java)
        // The service compares the action against this constant to choose background behaviour.
        i.action = ALARM_UPDATE
        context.startService(i)
    }
}
