/*
 * Keeps a per-day integer bitmask of completed prayers in the "tracker" shared preferences, keyed
 * by ISO date, with bit i standing for PRAYERS[i]. toggle is the write path: it flips one bit,
 * then notifies Cloud, Reminders and WearSync and, when signed in, starts a background log sync.
 * setMask writes a whole mask without those side effects, while streak and stats only read masks,
 * walking back from today.
 */
package com.draverio.smartazan

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Per-day prayer tracker and streaks.
 * Stores a 5-bit mask per day (Fajr..Isha). Persisted by date string so it
 * survives app restarts.
 */
object Tracker {

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("tracker", Context.MODE_PRIVATE)

    private fun key(d: LocalDate) = d.toString()

    /**
     * A date with no stored entry reads as 0, meaning nothing prayed.
     */
    fun mask(ctx: Context, d: LocalDate): Int = prefs(ctx).getInt(key(d), 0)

    fun prayed(ctx: Context, d: LocalDate, prayer: String): Boolean =
        (mask(ctx, d) and (1 shl PRAYERS.indexOf(prayer))) != 0

    fun setMask(ctx: Context, d: LocalDate, m: Int) {
        prefs(ctx).edit().putInt(key(d), m).apply()
    }

    fun toggle(ctx: Context, d: LocalDate, prayer: String): Int {
        val bit = 1 shl PRAYERS.indexOf(prayer)
        // xor flips only this prayer's bit: mask 5 toggled at index 1 gives 7, and toggled at
        // index 2 gives 1.
        val m = mask(ctx, d) xor bit
        prefs(ctx).edit().putInt(key(d), m).apply()
        // Record the toggle for the cloud merge.
        if (m and bit == 0) Cloud.noteCleared(ctx, d, bit) else Cloud.noteSet(ctx, d, bit)
        // When a prayer is marked prayed, clear any pending "remind me" notification.
        if (m and bit != 0) runCatching { Reminders.clearRemind(ctx) }
        // Reroute/silence the remaining alarms immediately for the new mask.
        Reminders.reschedule(ctx)
        // Marking a prayer (or undoing one) is a day-state change the watch
        // mirror must reflect immediately.
        WearSync.push(ctx)
        // Push the toggle to the shared log right away.
        if (Cloud.signedIn(ctx)) {
            // The job may outlive the caller, so it gets the application context, and runCatching
            // swallows sync failures.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { Cloud.syncLogs(ctx.applicationContext) }
            }
        }
        return m
    }

    /**
     * Consecutive perfect days walking back from today. Today not being
     * complete yet does not break the streak (only a missed fully past day
     * does).
     */
    fun streak(ctx: Context): Int {
        var d = LocalDate.now()
        // 31 = all five prayer bits set
        if (mask(ctx, d) != 31) d = d.minusDays(1)
        var n = 0
        // The 3650 cap bounds the walk to about ten years of days.
        while (mask(ctx, d) == 31 && n < 3650) { n++; d = d.minusDays(1) }
        return n
    }

    /** Per-prayer completion counts over the last `days` days (ending today). */
    fun stats(ctx: Context, days: Int): Map<String, Int> {
        val today = LocalDate.now()
        val counts = PRAYERS.associateWith { 0 }.toMutableMap()
        // A days value of 0 or less leaves every count at 0. A value of 7 covers today plus the
        // six days before it.
        for (i in 0 until days) {
            val m = mask(ctx, today.minusDays(i.toLong()))
            PRAYERS.forEachIndexed { idx, name ->
                if (m and (1 shl idx) != 0) counts[name] = counts.getValue(name) + 1
            }
        }
        return counts
    }
}
