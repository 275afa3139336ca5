/*
 * Decides what a tap on a prayer does and works out each prayer's time window. tap reads Tracker
 * and Reminders, then either reverses an existing mark at once and calls onDone, or parks a
 * Request in the Compose state pending. window combines AppSettings, Reminders.windows and
 * PrayerTimes into a start and end time.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * App-wide prayer-tick guard. Taps that need the user's confirmation are
 * queued in [pending] for a dialog to resolve.
 */
object TickCheck {
    class Request(val day: LocalDate, val prayer: String, val onDone: () -> Unit)

    /**
     * Holds one request at a time, so a second tap before it is resolved replaces the first, and
     * composables that read it recompose when it changes.
     */
    val pending: MutableState<Request?> = mutableStateOf(null)

    /**
     * User tapped prayer [prayer] on [day]. An already-ticked prayer is
     * unticked directly, a made-up mark is cleared directly; otherwise a
     * [Request] is queued in [pending].
     */
    fun tap(ctx: Context, day: LocalDate, prayer: String, onDone: () -> Unit) {
        /**
         * The checks run in this order, so a prayer that is both ticked and made up is only
         * unticked.
         */
        when {
            // Already ticked → untick instantly.
            Tracker.prayed(ctx, day, prayer) -> {
                Tracker.toggle(ctx, day, prayer)
                onDone()
            }
            // Marked as made up → clear the mark instantly.
            Reminders.madeUp(ctx, day, prayer) -> {
                Reminders.setMadeUp(ctx, day, prayer, false)
                onDone()
            }
            else -> pending.value = Request(day, prayer, onDone)
        }
    }

    /**
     * The prayer's own time window: its listed start to its listed end
     * (Isha runs to tomorrow's Fajr). Null if times can't be computed.
     */
    suspend fun window(ctx: Context, date: LocalDate, prayer: String): Pair<ZonedDateTime, ZonedDateTime>? =
        runCatching {
            val s = AppSettings.load(ctx)
            val today = Reminders.windows(ctx, s, date)
            // first, and getValue below, throw when the prayer is missing, and runCatching turns
            // that into null.
            val w = today.first { it.prayer == prayer }
            val end = if (prayer == "Isha") PrayerTimes.forDay(ctx, s, date.plusDays(1)).getValue("Fajr")
                      else w.end
            w.start to end
        }.getOrNull()
}
