/*
 * Persists the reader's state in one private SharedPreferences file: the last reading position,
 * the furthest verse reached, favourite verses, display settings and an optional Khatm plan.
 * savePlace both moves the resume position and raises the plan's furthest-reached mark, which
 * startPlan resets and planToday compares against a daily target. Favourite edits also bump
 * favVersion so observing Compose code recomposes.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Bookmarks, favourites, display prefs and the Khatm-plan in local prefs. */
object QuranStore {

    /** Bumped on every favourite change so Compose reads observe it. */
    val favVersion: MutableIntState = mutableIntStateOf(0)
    /**
     * Every accessor re-fetches the same "quran" preferences file, so all functions here share one
     * set of keys.
     */
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("quran", Context.MODE_PRIVATE)

    // ── resume position ──

    data class Place(val s: Int, val v: Int, val at: Long)

    /**
     * The "s" key decides whether a place exists. If it is missing the result is null, and the
     * defaults below apply only to individually missing keys.
     */
    fun place(ctx: Context): Place? = p(ctx).let {
        if (!it.contains("s")) null else Place(it.getInt("s", 1), it.getInt("v", 1), it.getLong("at", 0))
    }

    fun savePlace(ctx: Context, s: Int, v: Int) {
        // Only the furthest reached point is kept, so reading back never lowers progress.
        val absV = QuranData.cached()?.global(s, v)
        if (absV != null && absV > p(ctx).getInt("khatm_far", -1)) p(ctx).edit().putInt("khatm_far", absV).apply()
        val cur = place(ctx)
        // Saving the same verse again returns early, so "at" keeps the time that verse was first
        // saved rather than being refreshed.
        if (cur?.s == s && cur.v == v) return
        p(ctx).edit().putInt("s", s).putInt("v", v).putLong("at", System.currentTimeMillis()).apply()
    }

    // ── favourites / bookmarks ──

    fun favorites(ctx: Context): List<Pair<Int, Int>> =
        (p(ctx).getStringSet("fav", emptySet()) ?: emptySet()).mapNotNull {
            // Entries are stored as "s:v" strings; anything that doesn't split into exactly two
            // parts is dropped. The sort is numeric, so {"2:255","1:7","2:10"} comes out as (1,7),
            // (2,10), (2,255).
            val sp = it.split(":"); if (sp.size == 2) sp[0].toInt() to sp[1].toInt() else null
        }.sortedWith(compareBy({ it.first }, { it.second }))

    fun isFav(ctx: Context, s: Int, v: Int) = p(ctx).getStringSet("fav", emptySet())?.contains("$s:$v") == true

    /**
     * Edits a copy of the stored set and writes the whole set back. A failed add means the verse
     * was already a favourite, so it is removed instead.
     */
    fun toggleFav(ctx: Context, s: Int, v: Int) {
        val set = (p(ctx).getStringSet("fav", emptySet()) ?: emptySet()).toMutableSet()
        if (!set.add("$s:$v")) set.remove("$s:$v")
        p(ctx).edit().putStringSet("fav", set).apply()
        // Bumped after the write is queued, so observers that re-read see the new set.
        favVersion.intValue++
    }

    // ── display ──

    fun showTranslation(ctx: Context) = p(ctx).getBoolean("tr", true)
    fun setShowTranslation(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("tr", on).apply()
    fun arabicSize(ctx: Context) = p(ctx).getFloat("size", 27f)
    fun setArabicSize(ctx: Context, v: Float) = p(ctx).edit().putFloat("size", v).apply()

    // ── Khatm plan ──

    /** from = first global verse the plan covers. */
    data class Plan(val start: LocalDate, val days: Int, val from: Int)

    /**
     * The presence of "khatm_days" alone marks an active plan; a missing start date falls back to
     * today.
     */
    fun plan(ctx: Context): Plan? = p(ctx).let {
        if (!it.contains("khatm_days")) null
        else Plan(LocalDate.parse(it.getString("khatm_start", LocalDate.now().toString())),
            it.getInt("khatm_days", 30), it.getInt("khatm_from", 0))
    }

    /**
     * Setting khatm_far to from - 1 makes planReached start just before the plan's first verse,
     * and savePlace only ever raises it.
     */
    fun startPlan(ctx: Context, days: Int, from: Int) = p(ctx).edit()
        .putString("khatm_start", LocalDate.now().toString())
        .putInt("khatm_days", days)
        .putInt("khatm_from", from)
        .putInt("khatm_far", from - 1) // nothing reached yet; backtracking never counts
        .apply()

    /**
     * Removes all four plan keys together so plan() returns null and old progress can't leak into
     * a new plan.
     */
    fun endPlan(ctx: Context) = p(ctx).edit().remove("khatm_days").remove("khatm_start")
        .remove("khatm_from").remove("khatm_far").apply()

    fun planReached(ctx: Context) = p(ctx).getInt("khatm_far", -1)

    data class PlanToday(val day: Int, val target: Int, val reached: Int, val total: Int)

    /** Where you should be today on the pace (over the REMAINING verses), and where you are. */
    fun planToday(ctx: Context, plan: Plan): PlanToday {
        val total = QuranData.TOTAL - plan.from
        // Day 1 is the start date. Past or future start dates are floored at 1.
        val dayNum = (ChronoUnit.DAYS.between(plan.start, LocalDate.now()).toInt() + 1).coerceAtLeast(1)
        // Progress is capped at plan.days. With from = 0 and days = 30, day 1 gives 6236 × 1 / 30
        // = 207 (integer division), so the target is 206. Day 30 or any later day gives the full
        // 6236.
        val done = (total.toLong() * dayNum.coerceAtMost(plan.days) / plan.days).toInt()
        // The target is capped at 6235, and dayNum is reported uncapped even after the plan's last
        // day.
        return PlanToday(dayNum, (plan.from + done - 1).coerceAtMost(6235),
            planReached(ctx), total)
    }
}
