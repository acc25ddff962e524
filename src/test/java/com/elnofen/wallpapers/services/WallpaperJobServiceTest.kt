/*
 * Checks when SetupHelper.setupAlarm schedules the daily job and how WallpaperJobService finishes
 * it. scheduleAt changes the JVM's default time zone so the current hour becomes a chosen one,
 * then schedules the job, checks its JobInfo and returns its minimum latency. assertDueAtThree
 * turns that latency back into a clock time. The success test runs against StandIn with Wi-Fi
 * connected, and the failure test starts no server, so its update fails.
 */
package com.elnofen.wallpapers.services

import android.app.Application
import android.app.WallpaperManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.elnofen.wallpapers.helpers.SetupHelper
import com.elnofen.wallpapers.helpers.WallpaperUpdater
import com.elnofen.wallpapers.host.StandIn
import com.elnofen.wallpapers.host.connectWifi
import com.elnofen.wallpapers.idle
import com.elnofen.wallpapers.idleUntil
import com.snowplowanalytics.snowplow.tracker.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

/** The daily update: when it is scheduled, and how the job service finishes. */
@RunWith(RobolectricTestRunner::class)
class WallpaperJobServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(JobScheduler::class.java)

    @After
    fun stop() {
        Tracker.close()
        StandIn.stop()
    }

    /** Schedules the job in a time zone where it is now [hour] o'clock; returns its latency. */
    private fun scheduleAt(hour: Int): Long {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset is ((hour - utcHour) % 24 + 36) % 24 - 12, which stays in -12..+11. For hour
        // 1 at 14 UTC, (-13 + 36) % 24 - 12 = 11, so GMT+11:00 makes it 1 o'clock.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((hour - utcHour) % 24 + 36) % 24 - 12)))
        SetupHelper.setupAlarm(app)

        val job = scheduler.getPendingJob(0)!!
        assertEquals(WallpaperJobService::class.java.name, job.service.className)
        // The job may run up to one hour after it becomes due.
        assertEquals(job.minLatencyMillis + 60 * 60 * 1000, job.maxExecutionDelayMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
        return job.minLatencyMillis
    }

    /** The job is due [days] days from today, at 03:MM, MM from 0 to 58. */
    private fun assertDueAtThree(days: Int, latency: Long) {
        val three = Calendar.getInstance()
        three.add(Calendar.DATE, days)
        three.set(Calendar.HOUR_OF_DAY, 3)
        three.set(Calendar.MINUTE, 0)
        three.set(Calendar.SECOND, 0)
        val due = System.currentTimeMillis() + latency
        // The extra second allows for time passing between scheduling and this check.
        assertTrue(due >= three.timeInMillis && due < three.timeInMillis + 59 * 60 * 1000 + 1000)
    }

    @Test
    fun dailyJobIsDueAtThreeTheNextTimeThatHourComes() {
        val zone = TimeZone.getDefault()
        try {
            assertDueAtThree(0, scheduleAt(1))
            // At 3 o'clock the latency is between 299000 and 300000 ms, about five minutes.
            assertTrue(scheduleAt(3) in 299000..300000)
            // At 14 o'clock three has already passed, so the job is due tomorrow; at 1 o'clock it
            // is still due today.
            assertDueAtThree(1, scheduleAt(14))
        } finally {
            // The default time zone is shared by the whole process, so it is restored for the
            // other tests.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun updatesInTheBackgroundThenFinishesAndSchedulesAgain() {
        connectWifi(app)
        StandIn.start()
        val service = Robolectric.buildService(WallpaperJobService::class.java).create().get()
        // true tells the host that the job goes on after onStartJob returns.
        assertTrue(service.onStartJob(null))

        idleUntil { shadowOf(service).isJobFinished }
        // A successful update finishes without asking for a reschedule, and job 0 is pending again
        // for the next day.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertNotNull(scheduler.getPendingJob(0))
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        idleUntil { StandIn.log.readText().contains("\"se_pr\":\"background\"") }
    }

    @Test
    fun failedUpdateFinishesAskingForAReschedule() {
        // No StandIn is started, so the update fails.
        val controller = Robolectric.buildService(WallpaperJobService::class.java).create()
        val service = controller.get()
        service.onStartJob(null)

        idleUntil { shadowOf(service).isJobFinished }
        assertTrue(shadowOf(service).isRescheduleNeeded)
        assertNull(scheduler.getPendingJob(0))

        // The host ends the service once its job is finished; a later update no longer finishes the job.
        controller.destroy()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(WallpaperUpdater.PHOTO_UPDATED))
        idle()
        assertTrue(shadowOf(service).isRescheduleNeeded)
    }
}
