/*
 * Initializes crash reporting and analytics from string resources and schedules a daily wake-up
 * alarm that targets UnsplashWallpapersAlarmReceiver. The three functions share no state and can
 * be called in any order.
 */
package com.elnofen.wallpapers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.snowplowanalytics.snowplow.tracker.DevicePlatforms
import com.snowplowanalytics.snowplow.tracker.Emitter
import com.snowplowanalytics.snowplow.tracker.Tracker

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import java.util.Calendar
import java.util.Random

object SetupHelper {
    fun setupSentry(context: Context) {
        val sentryDsn = context.getString(R.string.SENTRY_DSN)
        Sentry.init(sentryDsn, AndroidSentryClientFactory(context))
    }

    fun setupAnalytics(context: Context) {
        val emitter = Emitter.EmitterBuilder(context.getString(R.string.SNOWPLOW_URL), context).build()
        // The fixed suffix is appended to the configured app id, so every event carries it.
        val appId = context.getString(R.string.SNOWPLOW_APP_ID) + "-1.1.1-8"
        // Registers the global tracker that WallpaperPhotoTarget later reads through
        // Tracker.instance(), so this must run before a wallpaper event is tracked.
        Tracker.init(
                Tracker.TrackerBuilder(
                        emitter, context.getString(R.string.SNOWPLOW_NAMESPACE), appId, context)
                    .platform(DevicePlatforms.Mobile)
                    .sessionContext(true)
                    .sessionCheckInterval(10)
                    .foregroundTimeout(300)
                    .backgroundTimeout(120)
                    .mobileContext(true)
                    .build())
    }

    fun setupAlarm(context: Context) {
        // First run at 3 AM (random minute), or in 5 minutes when it is already the 3 AM hour
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        if (hour == 3) {
            calendar.add(Calendar.MINUTE, 5)
        } else {
            // Past the 3 AM hour the trigger moves to tomorrow. At 14:20 it becomes tomorrow
            // 03:mm, while at 01:10 it stays today at 03:mm. Seconds and milliseconds keep their
            // current values.
            if (hour > 3) {
                calendar.add(Calendar.HOUR_OF_DAY, 24)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 3)
            // nextInt(59) yields 0 to 58, so the minute is never 59.
            val rand = Random().nextInt(59)
            calendar.set(Calendar.MINUTE, rand)
        }

        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, UnsplashWallpapersAlarmReceiver::class.java)
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any PendingIntent made by an earlier
        // call, so the newest alarm setup is the one used.
        val pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT)

        // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats the alarm
        // every 24 hours from the first trigger.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pIntent)
    }

}
