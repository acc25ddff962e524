/*
 * Runs a wallpaper update as a scheduled job on a worker thread, and ends the job when the updater
 * broadcasts a result. onStartJob registers two local receivers and then starts the thread. A
 * new-photo broadcast finishes the job without a retry and calls SetupHelper.setupAlarm. An error
 * broadcast finishes it with a retry request. Both receivers interrupt the thread held in the
 * shared field.
 */
package com.elnofen.wallpapers.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.elnofen.wallpapers.helpers.SetupHelper
import com.elnofen.wallpapers.helpers.WallpaperUpdater

class WallpaperJobService: JobService() {
    companion object {
        val SCHEDULED_UPDATE = "com.elnofen.wallpapers.intent.action.SCHEDULED_UPDATE"
    }

    private var wallpaperUpdater = WallpaperUpdater(this)
    private lateinit var thread: Thread
    /**
     * The receivers of each job run, unregistered in onDestroy once the job has ended.
     */
    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onStartJob(params: JobParameters?): Boolean {
        val newPhotoFilter = IntentFilter(WallpaperUpdater.PHOTO_UPDATED)
        val newPhotoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                thread.interrupt()
                // False means the job needs no reschedule because a photo arrived.
                jobFinished(params, false)
                SetupHelper.setupAlarm(applicationContext)
            }
        }; LocalBroadcastManager.getInstance(applicationContext).registerReceiver(newPhotoReceiver, newPhotoFilter)
        receivers.add(newPhotoReceiver)

        val errorFilter = IntentFilter(WallpaperUpdater.ERROR)
        val errorReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                thread.interrupt()
                // True asks the scheduler to reschedule the job under its backoff policy.
                jobFinished(params, true)
            }
        }; LocalBroadcastManager.getInstance(applicationContext).registerReceiver(errorReceiver, errorFilter)
        receivers.add(errorReceiver)

        thread = Thread {
            wallpaperUpdater.updateWallpaper(true)
        }
        thread.start()
        // Returning true keeps the job open while the thread works, until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        thread.interrupt()
        // True asks the scheduler to run the job again after it was stopped early.
        return true
    }

    override fun onDestroy() {
        receivers.forEach { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        super.onDestroy()
    }
}
