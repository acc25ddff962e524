package com.elnofen.wallpapers.helpers

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.snowplowanalytics.snowplow.tracker.DevicePlatforms
import com.snowplowanalytics.snowplow.tracker.Emitter
import com.snowplowanalytics.snowplow.tracker.Tracker
import com.elnofen.wallpapers.R
import com.elnofen.wallpapers.services.WallpaperJobService
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import java.util.Calendar
import java.util.Random

/**
 * Bootstraps error reporting, analytics and the daily wallpaper job.
 */
object SetupHelper {

    fun setupSentry(context: Context) {

        // . Init errors monitoring
        val dsn = context.getString(R.string.SENTRY_DSN)
        // The DSN comes from a string resource, so each build flavour can report to its own
        // project.
        Sentry.init(dsn, AndroidSentryClientFactory(context))
    }

    fun setupAnalytics(context: Context) {
        // . Create a new emitter with the builder
        val emitter = Emitter.EmitterBuilder(context.getString(R.string.SNOWPLOW_URL), context).build()

        // A fixed suffix is appended so events can be told apart by build.
        val appId = context.getString(R.string.SNOWPLOW_APP_ID) + "-1.1.3-10"

        val tracker = Tracker.TrackerBuilder(emitter, context.getString(R.string.SNOWPLOW_NAMESPACE), appId, context)
                .platform(DevicePlatforms.Mobile)
                .sessionContext(true)
                .sessionCheckInterval(10) // 10 seconds
                .foregroundTimeout(5 * 60) // 5 minutes
                .backgroundTimeout(2 * 60) // 2 minutes
                .mobileContext(true)
                .build()
        // Registers this tracker globally; WallpaperPhotoTarget reads it back through
        // Tracker.instance().
        Tracker.init(tracker)
    }

    /**
     * JobScheduler needs API 21.
     */
    @TargetApi(21)
    fun setupAlarm(context: Context) {
        // . Schedule a persisted job that runs the wallpaper update around 3 AM

        val serviceComponent = ComponentName(context, WallpaperJobService::class.java)
        // The job id is fixed at 0, so scheduling again replaces the pending job instead of adding
        // a second one.
        val builder = JobInfo.Builder(0, serviceComponent)

        val calendar = Calendar.getInstance()

        calendar.setTimeInMillis(System.currentTimeMillis());

        // Examples: at 14:20 the target becomes tomorrow 03:MM; at 01:10 it becomes today 03:MM;
        // at 03:xx it becomes now + 5 min.
        var hours = calendar.get(Calendar.HOUR_OF_DAY)

        // . If 3
        if (hours == 3) {
            // . Add 5 min
            calendar.add(Calendar.MINUTE, 5)
        }
        else {
            // . If more 3 add day. If less just set time
            if (hours > 3) {
                // Moves to the next day; the hour and minute are then overwritten with 03:MM.
                calendar.add(Calendar.HOUR_OF_DAY, 24)
            }
            // . Set 3 AM
            calendar.set(Calendar.HOUR_OF_DAY, 3)
            // . Gen random min
            val randomMinutes = Random().nextInt(59)
            // nextInt(59) yields 0..58, which spreads devices across the hour.
            calendar.set(Calendar.MINUTE, randomMinutes)

        }

        // latencyMillis – Milliseconds before which this job will not be considered for execution.
        val latencyMillis = calendar.getTimeInMillis() - System.currentTimeMillis()
        // The job may run any time in the hour after the earliest start.
        val deadlineMillis = latencyMillis + (1 * 60 * 60 * 1000) // 1 hour
        // setMinimumLatency - delay before executes
        builder.setMinimumLatency(latencyMillis);
        // setOverrideDeadline - latest time the job may be delayed to
        builder.setOverrideDeadline(deadlineMillis);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // A persisted job survives reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);

        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(builder.build())
    }
}
