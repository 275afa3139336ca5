/*
 * Keeps a make-up prayer plan in the private "qada_plan" preferences, with per-prayer owed and
 * done counts, a daily rate, a per-date log and an import cursor. Totals and the finish estimate
 * are recomputed from these counts on every call. Tracker history is pulled in through
 * trackerMissed and then importTracker, which moves the cursor forward so each day is counted
 * once.
 */
package com.draverio.smartazan

import android.content.Context
import java.time.LocalDate

object Qada {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("qada_plan", Context.MODE_PRIVATE)

    fun owed(ctx: Context, p: String) = prefs(ctx).getInt("owed_$p", 0)
    fun done(ctx: Context, p: String) = prefs(ctx).getInt("done_$p", 0)
    /**
     * Clamped at zero, so lowering owed below done gives 0 rather than a negative count.
     */
    fun left(ctx: Context, p: String) = (owed(ctx, p) - done(ctx, p)).coerceAtLeast(0)
    fun totalLeft(ctx: Context) = PRAYERS.sumOf { left(ctx, it) }
    fun totalOwed(ctx: Context) = PRAYERS.sumOf { owed(ctx, it) }
    /**
     * Capping done at owed keeps totalDone equal to totalOwed minus totalLeft.
     */
    fun totalDone(ctx: Context) = PRAYERS.sumOf { minOf(done(ctx, it), owed(ctx, it)) }
    fun perDay(ctx: Context) = prefs(ctx).getInt("perDay", 5)
    fun setPerDay(ctx: Context, n: Int) = prefs(ctx).edit().putInt("perDay", n).apply()
    fun setOwed(ctx: Context, p: String, n: Int) =
        prefs(ctx).edit().putInt("owed_$p", n.coerceAtLeast(0)).apply()
    /**
     * A negative n lowers the count, and setOwed floors the result at 0.
     */
    fun addOwed(ctx: Context, p: String, n: Int) =
        setOwed(ctx, p, owed(ctx, p) + n)
    fun madeUp(ctx: Context, p: String, delta: Int) {
        val sp = prefs(ctx).edit()
        // Clamped into 0..owed: with owed 3 and done 3, a delta of +1 leaves done at 3.
        sp.putInt("done_$p", (done(ctx, p) + delta).coerceIn(0, owed(ctx, p)))
        // Logged today = always a made-up (qada) prayer, positive or negative.
        val today = LocalDate.now().toString()
        // Today's log is only floored at 0 and is not capped by owed, so it can count past the
        // done clamp.
        val cur = todayCount(ctx) + delta
        sp.putInt("today_$today", cur.coerceAtLeast(0))
        sp.apply()
    }
    fun todayCount(ctx: Context) =
        prefs(ctx).getInt("today_${LocalDate.now()}", 0)

    /** Missed-prayer counts from the last 60 days not yet imported. */
    fun trackerMissed(ctx: Context): Map<String, Int> {
        val sp = prefs(ctx)
        // With no cursor, the default of 61 days ago makes the scan cover exactly the last 60
        // days.
        val until = sp.getString("importedUntil", null)
            ?.let { LocalDate.parse(it) }
            ?: LocalDate.now().minusDays(61)
        // Starts at yesterday so today is never imported: if the cursor is 3 days back, the days
        // are yesterday and 2 days ago.
        val days = generateSequence(LocalDate.now().minusDays(1)) { it.minusDays(1) }
            .takeWhile { it.isAfter(until) }   // only days not yet imported
            .toList()
        return PRAYERS.associateWith { p ->
            days.count {
                Tracker.mask(ctx, it) != 0 && !Tracker.prayed(ctx, it, p) &&
                    !Reminders.madeUp(ctx, it, p)   // already logged as a make-up
            }
        }
    }

    /** Adds the missed prayers to the plan and advances the import cursor. */
    fun importTracker(ctx: Context) {
        // Missed counts must be read before the cursor moves, and a second run on the same day
        // finds no days after yesterday and adds nothing.
        trackerMissed(ctx).forEach { (p, n) -> addOwed(ctx, p, n) }
        prefs(ctx).edit()
            .putString("importedUntil", LocalDate.now().minusDays(1).toString())
            .apply()
    }

    /** Estimated finish date at the current daily rate. */
    fun finishDate(ctx: Context): LocalDate? {
        val left = totalLeft(ctx)
        val per = perDay(ctx)
        // Returning null here avoids dividing by a zero or negative rate.
        if (left == 0 || per <= 0) return null
        // Example: 12 left at 5 per day gives ceil(2.4) = 3 days.
        val days = kotlin.math.ceil(left.toDouble() / per).toLong()
        return LocalDate.now().plusDays(days)
    }
}
