/*
 * Computes the next enabled prayer and arms one broadcast alarm for it, delivered to
 * AlarmReceiver. scheduleNext refreshes the widget and reminders first, then loads settings and
 * asks nextPrayer for a target, which setAlarm arms through alarmIntent. If the times cannot be
 * computed, setAlarm arms retryIntent instead, 15 minutes ahead. Both intents use request code 100
 * with different actions, so isAzanAction tells the receiver which one fired.
 */
package com.draverio.smartazan

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Schedules the azan alarm and the reminders. When exact alarms are allowed the azan alarm is
 *  set as an alarm clock; otherwise it falls back to an inexact idle-allowed alarm. */
object Scheduler {
    private const val ACTION_AZAN = "com.draverio.smartazan.ADHAN"
    private const val ACTION_RETRY = "com.draverio.smartazan.RETRY"
    const val EXTRA_PRAYER = "prayer"
    const val EXTRA_AT = "at"

    data class Next(val prayer: String, val at: ZonedDateTime)

    suspend fun nextPrayer(ctx: Context, s: AppSettings, now: ZonedDateTime = ZonedDateTime.now()): Next? {
        /**
         * Scans today, tomorrow and the day after, and returns the earliest prayer on the first
         * day that still has one; if every prayer is disabled, the result is null.
         */
        for (d in 0..2) {
            val day = LocalDate.now().plusDays(d.toLong())
            val times = PrayerTimes.forDay(ctx, s, day)
            val next = PRAYERS
                .filter { s.prayers[it]?.enabled != false }
                .map { it to times.getValue(it) }
                .filter { it.second.isAfter(now.plusSeconds(5)) }
                .minByOrNull { it.second }
            if (next != null) return Next(next.first, next.second)
        }
        return null
    }

    /** The next prayer for s, which may be an unsaved draft, worked out off the main thread; the
     *  shell re-arms the alarm once it has saved. */
    suspend fun nextSync(ctx: Context, s: AppSettings): Next? = withContext(Dispatchers.IO) { nextPrayer(ctx, s) }

    /** Refreshes the home widget, reschedules reminders, and (re)arms the azan alarm. Failures while
     *  computing the next prayer arm a retry instead of cancelling an already-scheduled alarm. */
    suspend fun scheduleNext(ctx: Context): Next? {
        try { Widgets.refresh(ctx) } catch (_: Exception) {} // a widget failure must not block scheduling
        try { Reminders.schedule(ctx) } catch (_: Exception) {} // a reminder failure must not block scheduling
        val s = AppSettings.load(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling matches on action, component and request code but not extras, so this clears
        // the pending azan alarm whatever prayer it carried, while a pending retry alarm stays.
        if (!s.hasLocation) { am.cancel(alarmIntent(ctx, null, 0L)); return null }
        val next = try {
            nextPrayer(ctx, s)
        } catch (_: Exception) {
            // Prayer times unavailable: retry in 15 min rather than cancel.
            setAlarm(ctx, am, System.currentTimeMillis() + 15 * 60_000L, retryIntent(ctx))
            return null
        } ?: run { am.cancel(alarmIntent(ctx, null, 0L)); return null } // every prayer is off
        val at = next.at.toInstant().toEpochMilli()
        setAlarm(ctx, am, at, alarmIntent(ctx, next.prayer, at))
        return next
    }

    internal fun setAlarm(ctx: Context, am: AlarmManager, at: Long, pi: PendingIntent) {
        // Before API 31 no permission is needed for exact alarms; from API 31 on, the AlarmManager
        // reports whether this app may set them.
        val exactAllowed = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
        try {
            if (exactAllowed) {
                val show = PendingIntent.getActivity(ctx, 1, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // The alarm-clock form fires exactly even in idle mode, and its show intent opens
                // MainActivity from the system alarm UI.
                am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (_: SecurityException) {
            // If exact scheduling is still refused, this inexact wake-up alarm is set for the same
            // time.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    private fun alarmIntent(ctx: Context, prayer: String?, at: Long): PendingIntent =
        PendingIntent.getBroadcast(ctx, 100, Intent(ctx, AlarmReceiver::class.java)
            .setAction(ACTION_AZAN).putExtra(EXTRA_PRAYER, prayer).putExtra(EXTRA_AT, at),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun retryIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(ctx, 100, Intent(ctx, AlarmReceiver::class.java)
            .setAction(ACTION_RETRY), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun isAzanAction(action: String?) = action == ACTION_AZAN
}
