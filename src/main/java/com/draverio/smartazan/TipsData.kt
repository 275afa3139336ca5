/*
 * The Home tips that TipCard shows: a fixed list in display order, and per tip whether it was
 * opened, dismissed or snoozed, kept in the "tips" preferences. A tip is pending until it is
 * opened or dismissed, and sleeps for SNOOZE_DAYS after "Not now". version is bumped on every
 * change so the card reads the list again.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

data class Tip(
    val id: String, val emoji: String, val title: String, val text: String, val action: String,
    val topic: Tutorial.Topic? = null, val page: Int? = null,
)

object Tips {
    private const val SNOOZE_DAYS = 3L

    val version: MutableIntState = mutableIntStateOf(0)

    private val ALL = listOf(
        Tip("tracker", "✅", "Track your five prayers",
            "Tick each prayer as you pray it to build your streak; missed ones go to the Qada planner.",
            "Open tracker", page = 3),
        Tip("widget", "📱", "Prayer times on your home screen",
            "Add the Deen360 widget to see the next prayer and its countdown without opening the app.",
            "Show me how", topic = Tutorial.Topic.WIDGET),
        Tip("qibla", "🧭", "Find the Qibla anywhere",
            "The compass points to the Kaaba from wherever you are.", "Open Qibla", page = 7),
        Tip("mosques", "🕌", "Mosques near you",
            "See the mosques around you with their distance and directions.", "Find mosques", page = 10),
        Tip("watch", "⌚", "Deen360 on your watch",
            "Prayer times, the next Adhan and your tracker on your wrist.", "Show me how",
            topic = Tutorial.Topic.WATCH_APP),
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("tips", Context.MODE_PRIVATE)

    fun pending(ctx: Context): List<Tip> {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        return ALL.filter {
            !p.getBoolean("done_${it.id}", false) && p.getLong("snooze_${it.id}", 0L) <= now
        }
    }

    fun noteOpened(ctx: Context, id: String) {
        prefs(ctx).edit().putBoolean("done_$id", true).apply()
        version.intValue++
    }

    fun snooze(ctx: Context, tip: Tip) {
        prefs(ctx).edit().putLong("snooze_${tip.id}", System.currentTimeMillis() + SNOOZE_DAYS * 24 * 60 * 60 * 1000).apply()
        version.intValue++
    }

    fun dismiss(ctx: Context, tip: Tip) = noteOpened(ctx, tip.id)
}
