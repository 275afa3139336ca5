/*
 * Decides when to quieten the phone and switches the ringer or the Do Not Disturb filter on and
 * off, keeping all state in one private SharedPreferences file so it survives process death.
 * Settings and saved places are written through save and setSaved, which call refresh; refresh
 * runs evaluate and then updateFences on a background coroutine. evaluate merges a manual hold,
 * prayer-time windows, mosque-arrival windows and saved "until you leave" places, activates or
 * deactivates, and arms one alarm for the next boundary. updateFences registers geofences around
 * saved places and nearby mosques plus one wide region fence, and onFence turns their enter and
 * exit events into the stored inside map before re-running evaluate.
 */
package com.draverio.smartazan

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * A singleton, so status is shared by every caller in the process; everything else is read back
 * from preferences on each call.
 */
object Quiet {
    private const val PREFS = "quiet"
    private const val CHANNEL = "auto_silence"
    /**
     * Id of the single ongoing notification: notifyActive posts it and deactivate cancels it, so
     * each new hold replaces the old notification instead of stacking another.
     */
    private const val NOTIF = 4600
    private const val ACTION_ALARM = "com.draverio.smartazan.QUIET_ALARM"
    const val ACTION_FENCE = "com.draverio.smartazan.QUIET_FENCE"
    const val ACTION_RESTORE = "com.draverio.smartazan.QUIET_RESTORE"
    /**
     * Request id of the wide region fence; it also becomes a key in the inside map, so evaluate
     * and onFence filter it out wherever a real mosque is meant.
     */
    private const val REGION = "region"
    /**
     * Both radii are in metres, the unit Geofence.setCircularRegion takes.
     */
    private const val MOSQUE_RADIUS = 120f
    private const val REGION_RADIUS = 8000f

    /**
     * anyOn counts only the four triggers, so nearby alone never starts anything; an unknown mode,
     * or silent or dnd without policy access, ends up as vibrate in applyMode.
     */
    data class Options(
        val mode: String = "vibrate",         // silent | vibrate | dnd
        val mosque: Boolean = false,          // the core: quieten at a mosque
        val nearby: Boolean = true,           // also watch the nearest mosques
        val savedOnly: Boolean = false,
        val prayers: Boolean = false,         // add selected prayer times
        val prayerMinutes: Int = 15,
        val jumuah: Boolean = false,
        val taraweeh: Boolean = false,
    ) { val anyOn get() = mosque || prayers || jumuah || taraweeh }

    /**
     * Each key falls back to the same default as the data class, so an empty preferences file
     * yields the same values as Options() with no arguments.
     */
    fun options(ctx: Context): Options {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Options(
            p.getString("mode", "vibrate") ?: "vibrate",
            p.getBoolean("mosque", false),
            p.getBoolean("nearby", true),
            false,                            // savedOnly is not stored
            p.getBoolean("prayers", false),
            p.getInt("prayerMinutes", 15),
            p.getBoolean("jumuah", false),
            p.getBoolean("taraweeh", false),
        )
    }

    fun save(ctx: Context, o: Options) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", o.mode).putBoolean("mosque", o.mosque)
            .putBoolean("nearby", o.nearby).putBoolean("prayers", o.prayers)
            .putInt("prayerMinutes", o.prayerMinutes)
            .putBoolean("jumuah", o.jumuah).putBoolean("taraweeh", o.taraweeh).apply()
        // force bypasses the 12-hour throttle in updateFences, so a changed option re-registers
        // fences at once.
        refresh(ctx, force = true)
    }

    // ---- Saved premises ("save this place") ----
    data class Saved(
        val name: String, val lat: Double, val lon: Double,
        val always: Boolean = true,            // silence for the whole time at the place
        val radius: Int = 120,                 // metres
        val on: Boolean = true,                // remembered + watched, but skipped when off
    ) {
        /**
         * Rounds to five decimals with Locale.US so the separator is always a dot, e.g. 21.4225,
         * 39.826168 gives "s:21.42250,39.82617". The id doubles as the geofence request id and the
         * key of the inside map, and the "s:" prefix keeps it apart from a search result's "m:" id
         * at the same spot.
         */
        val id get() = String.format(Locale.US, "s:%.5f,%.5f", lat, lon)
    }

    /**
     * Any parse failure, such as malformed JSON or an entry without name, lat or lon, discards the
     * whole list and returns empty; missing optional fields fall back to always false, radius 120
     * and on true.
     */
    fun saved(ctx: Context): List<Saved> = runCatching {
        val a = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("saved", "[]"))
        (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
            Saved(o.getString("name"), o.getDouble("lat"), o.getDouble("lon"),
                o.optBoolean("always", false), o.optInt("radius", MOSQUE_RADIUS.toInt()), o.optBoolean("on", true)) } }
    }.getOrDefault(emptyList())

    /**
     * Rewrites the whole list in one string, then forces a refresh so the fence set matches the
     * new list.
     */
    private fun setSaved(ctx: Context, list: List<Saved>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject().put("name", it.name)
            .put("lat", it.lat).put("lon", it.lon).put("always", it.always)
            .put("radius", it.radius).put("on", it.on)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("saved", a.toString()).apply()
        refresh(ctx, true)
    }
    /**
     * Drops every entry near the new point before appending, so saving the same spot twice
     * replaces it instead of duplicating it.
     */
    fun addSaved(ctx: Context, s: Saved) = setSaved(ctx, saved(ctx).filterNot { near(it, s.lat, s.lon) } + s)
    /**
     * Matches on the coordinate-derived id; if old is not found the list is written back
     * unchanged, and if new has moved, it gets a different id.
     */
    fun updateSaved(ctx: Context, old: Saved, new: Saved) =
        setSaved(ctx, saved(ctx).map { if (it.id == old.id) new else it })
    fun isSaved(ctx: Context, lat: Double, lon: Double) = saved(ctx).any { near(it, lat, lon) }
    /**
     * Removes every entry near the point if there is one; otherwise appends a new entry with the
     * constructor defaults: always true, radius 120, on.
     */
    fun toggleSaved(ctx: Context, name: String, lat: Double, lon: Double) {
        val cur = saved(ctx)
        setSaved(ctx, if (cur.any { near(it, lat, lon) }) cur.filterNot { near(it, lat, lon) }
        else cur + Saved(name, lat, lon))
    }
    fun removeSaved(ctx: Context, s: Saved) = setSaved(ctx, saved(ctx).filter { it.id != s.id })
    /**
     * A box test, not a distance: both coordinates must differ by less than 0.0003 degrees, e.g.
     * 21.4225 against 21.4227 differs by 0.0002 and counts as near.
     */
    private fun near(s: Saved, lat: Double, lon: Double) =
        kotlin.math.abs(s.lat - lat) < 0.0003 && kotlin.math.abs(s.lon - lon) < 0.0003

    fun hasBackgroundLocation(ctx: Context): Boolean {
        val fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Before API 29 background location was not a separate permission, so only fine location
        // is checked there.
        val bg = Build.VERSION.SDK_INT < 29 ||
            ctx.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine && bg
    }

    /**
     * Needed for the silent and dnd modes; without it applyMode falls back to vibrate.
     */
    fun hasDndAccess(ctx: Context): Boolean =
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationPolicyAccessGranted

    // ---- Time-window mode ----
    data class Win(val start: ZonedDateTime, val end: ZonedDateTime, val reason: String, val source: String = "prayer")

    /**
     * One window per entry of PRAYERS, from the prayer time for prayerMinutes; on a Friday with
     * jumuah on, Dhuhr is replaced by a 90-minute Jumu'ah window. Jumu'ah and Taraweeh are added
     * even when prayers is off. E.g. Isha at 20:00 with prayerMinutes 15 in Ramadan gives Isha
     * 20:00–20:15 and Taraweeh 20:00–21:40.
     */
    private suspend fun timeWindows(ctx: Context, s: AppSettings, o: Options, day: LocalDate): List<Win> {
        val info = PrayerTimes.dayInfo(ctx, s, day)
        val t = info.times
        val friday = day.dayOfWeek == DayOfWeek.FRIDAY
        val out = mutableListOf<Win>()
        if (o.prayers) for (n in PRAYERS) {
            if (n == "Dhuhr" && friday && o.jumuah) continue
            out.add(Win(t.getValue(n), t.getValue(n).plusMinutes(o.prayerMinutes.toLong()), n))
        }
        if (o.jumuah && friday) out.add(Win(t.getValue("Dhuhr"), t.getValue("Dhuhr").plusMinutes(90), "Jumu'ah"))
        if (o.taraweeh && info.isRamadan) out.add(Win(t.getValue("Isha"), t.getValue("Isha").plusMinutes(100), "Taraweeh"))
        return out
    }

    /** Mosque-arrival windows: each prayer from 10 minutes before; Jumu'ah/Taraweeh run longer. */
    private suspend fun mosqueWindows(ctx: Context, s: AppSettings, o: Options, day: LocalDate): List<Win> {
        // Ignores prayers and prayerMinutes: every prayer gets a window from 10 minutes before to
        // a fixed span after. E.g. Dhuhr at 13:00 on a Friday gives 12:50–15:00 labelled Jumu'ah,
        // and any other Dhuhr gives 12:50–13:45.
        val info = PrayerTimes.dayInfo(ctx, s, day)
        val t = info.times
        val friday = day.dayOfWeek == DayOfWeek.FRIDAY
        return PRAYERS.map { n ->
            val base = t.getValue(n)
            // The Friday case is checked first, and only Isha can match the Ramadan case, so at
            // most one longer span applies to each prayer.
            val after = when {
                n == "Dhuhr" && friday -> 120L
                n == "Isha" && info.isRamadan && o.taraweeh -> 150L
                else -> 45L
            }
            Win(base.minusMinutes(10), base.plusMinutes(after), if (n == "Dhuhr" && friday) "Jumu'ah" else n)
        }
    }

    // ---- Mosque-arrival mode ----
    fun inside(ctx: Context): Map<String, String> = runCatching {
        // Map of fence id to display name for the fences the phone is currently inside; unreadable
        // JSON gives an empty map, so nothing counts as inside.
        val o = JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("inside", "{}")!!)
        val m = mutableMapOf<String, String>(); o.keys().forEach { m[it] = o.getString(it) }; m
    }.getOrDefault(emptyMap())
    /**
     * The cast to Map<*, *> picks the JSONObject constructor that takes a map.
     */
    private fun setInside(ctx: Context, m: Map<String, String>) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("inside", JSONObject(m as Map<*, *>).toString()).apply()

    // ---- State ----
    fun active(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("active", false)
    /**
     * untilLeave recognises holds from saved places by the reason suffix that evaluate builds for
     * them.
     */
    data class Silenced(val source: String, val reason: String, val until: Long, val applied: String) {
        val heading get() = when (source) { "mosque" -> "At the mosque"; "manual" -> "Quick silence"; else -> "Prayer time" }
        val untilLeave get() = reason.endsWith("until you leave")
    }
    /**
     * Returns null unless a hold is active; the fields are whatever activate last stored.
     */
    fun silenced(ctx: Context): Silenced? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("active", false)) return null
        return Silenced(p.getString("source", "prayer")!!, p.getString("reason", "")!!,
            p.getLong("until", 0L), p.getString("applied", "vibrate")!!)
    }

    /** Live in-app status line. */
    val status: MutableState<String> = mutableStateOf("")

    /**
     * Fire-and-forget on the IO dispatcher using the application context, so no Activity is kept
     * alive; evaluate finishes before updateFences starts.
     */
    fun refresh(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { evaluate(app); updateFences(app, null, force) }
    }

    /**
     * Cancelling the alarm first means exactly one wake-up is pending when this returns, because
     * alarmIntent always builds the same PendingIntent.
     */
    suspend fun evaluate(ctx: Context) {
        val o = options(ctx)
        val s = AppSettings.load(ctx)
        val now = ZonedDateTime.now()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = alarmIntent(ctx)
        am.cancel(pi)

        // Manual: "silence until <time>"
        val manualUntil = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("manualUntil", 0L)
        // A manual hold wins over everything, even when all options are off or the check on
        // Paid.unlocked fails; it returns before any window is looked at.
        if (System.currentTimeMillis() < manualUntil) {
            val end = Instant.ofEpochMilli(manualUntil).atZone(ZoneId.systemDefault())
            activate(ctx, o, Win(now, end, "Quick silence", source = "manual"))
            // From API 31 exact alarms need the user's permission, so the alarm falls back to an
            // inexact one when that is missing or a SecurityException is thrown.
            val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            try { if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, manualUntil + 1000, pi)
                  else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, manualUntil + 1000, pi)
            } catch (_: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, manualUntil + 1000, pi) }
            return
        }

        // With no trigger on, no stored location, or Paid.unlocked returning false, any current
        // hold is ended and no alarm is re-armed.
        if (!o.anyOn || !s.hasLocation || !Paid.unlocked(ctx)) { deactivate(ctx); return }

        // Yesterday and tomorrow are included so a window that crosses midnight still covers now,
        // and tomorrow's first start can become the next boundary.
        val days = listOf(LocalDate.now().minusDays(1), LocalDate.now(), LocalDate.now().plusDays(1))
        // Each day is wrapped separately, so a failure for one day drops only that day's windows.
        val prayerWins = buildList { for (d in days) runCatching { addAll(timeWindows(ctx, s, o, d)) } }
        val insideNow = inside(ctx)
        // The region pseudo-fence isn't a mosque — keep it out of "at a mosque" decisions
        val atMosques = insideNow.filterKeys { it != REGION }
        // Mosque windows exist only while at least one mosque or saved-place fence is in the
        // inside map, so leaving every fence removes them on the next evaluation.
        val mosqueWins = buildList { if (o.mosque && atMosques.isNotEmpty()) for (d in days)
            runCatching { addAll(mosqueWindows(ctx, s, o, d)) } }
        // After "Restore sound now", nothing is silenced again until skipUntil
        val skipUntil = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("skipUntil", 0L)
        val nowMs = System.currentTimeMillis()
        // Until skipUntil passes, afterSkip is false and no hold of any kind starts.
        val afterSkip = nowMs >= skipUntil

        // Saved "whole time" places you're inside right now → hold until you leave
        val alwaysHeld = if (o.mosque)
            // Only saved places that are on, marked always and currently inside; the window spans
            // from a minute ago to 12 hours ahead, so it covers now and its end schedules a
            // re-check.
            saved(ctx).filter { it.on && it.always && atMosques.keys.contains(it.id) }
                .map { Win(now.minusMinutes(1), now.plusHours(12),
                    "${it.name} – until you leave", source = "mosque") }
        else emptyList()

        // Priority is a saved place hold, then a mosque window, then a prayer window. A mosque
        // reason is prefixed with the first inside name, e.g. "Central Mosque · Jumu'ah" at 13:05
        // on a Friday.
        val active = if (!afterSkip) null else
            alwaysHeld.firstOrNull()
            ?: mosqueWins.firstOrNull { covers(it, now) }?.let { w ->
                w.copy(reason = "${atMosques.values.first().substringBefore('|')} · ${w.reason}", source = "mosque")
            }
            ?: prayerWins.firstOrNull { covers(it, now) }
        if (active != null) activate(ctx, o, active) else deactivate(ctx)

        // Next future boundary, never earlier than the end of the skip
        val nextBoundary = (prayerWins + mosqueWins + alwaysHeld)
            .flatMap { listOf(it.start, it.end) }.filter { it.isAfter(now) }.minByOrNull { it.toInstant() }
            ?.let { b -> val ms = b.toInstant().toEpochMilli(); if (skipUntil > nowMs) max(ms, skipUntil) else ms }
        // The boundary is the earliest start or end after now, pushed to skipUntil while a skip
        // runs. The alarm fires one second later so that covers, whose end is exclusive, has
        // already flipped: a window ending at 13:15:00 is re-checked at 13:15:01 and deactivates.
        // With no future boundary, no alarm is armed.
        if (nextBoundary != null) {
            val canExact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
            try { if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundary + 1000, pi)
                  else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundary + 1000, pi)
            } catch (_: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundary + 1000, pi) }
        }
    }

    /**
     * Half-open interval: the start minute is inside and the end instant is not.
     */
    private fun covers(w: Win, t: ZonedDateTime) = !t.isBefore(w.start) && t.isBefore(w.end)

    /**
     * A fixed request code and action give the same PendingIntent each time, which is what lets
     * am.cancel in evaluate remove the earlier alarm.
     */
    private fun alarmIntent(ctx: Context) = PendingIntent.getBroadcast(ctx, 4500,
        Intent(ctx, QuietReceiver::class.java).setAction(ACTION_ALARM),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Only the first activation saves the previous ringer and filter and changes the sound. Later
     * calls during the same hold only update reason, source, until and the notification, so moving
     * from a prayer window to a mosque window never saves the already-quiet state as the
     * "previous" one. If applyMode fails, active stays false and only status reports it.
     * Evaluations that run at once take turns here and in deactivate, so only the first saves the
     * previous ringer.
     */
    @Synchronized
    private fun activate(ctx: Context, o: Options, w: Win) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("active", false)) {
            p.edit().putInt("prevRinger", am.ringerMode)
                .putInt("prevFilter", nm.currentInterruptionFilter).apply()
            val applied = applyMode(ctx, o.mode)
            if (applied == null) { status.value = "Couldn't change the sound setting on this phone."; return }
            p.edit().putBoolean("active", true).putString("applied", applied).apply()
        }
        p.edit().putString("reason", w.reason).putString("source", w.source)
            .putLong("until", w.end.toInstant().toEpochMilli()).apply()
        // Read back so the notification shows what was actually applied, e.g. vibrate when dnd was
        // chosen without policy access.
        val applied = p.getString("applied", "vibrate")!!
        notifyActive(ctx, applied, w)
    }

    /**
     * Returns the label of the mode really set, or null on a SecurityException. For vibrate the
     * ringer changes only from normal; an already silent or vibrating phone is left as is but
     * still reported as "vibrate".
     */
    private fun applyMode(ctx: Context, mode: String): String? {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return try {
            when {
                mode == "dnd" && nm.isNotificationPolicyAccessGranted -> {
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY); "dnd"
                }
                mode == "silent" && nm.isNotificationPolicyAccessGranted -> {
                    am.ringerMode = AudioManager.RINGER_MODE_SILENT; "silent"
                }
                else -> {
                    if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                    "vibrate"
                }
            }
        } catch (_: SecurityException) { null }
    }

    /**
     * When no hold is active it only clears the notification. Otherwise each branch restores only
     * if the phone is still in the state this code set, so a sound change the user made during the
     * hold is left alone; vibrate returns to normal only if normal was saved as the previous mode.
     */
    @Synchronized
    private fun deactivate(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.getBoolean("active", false)) {
            NotificationManagerCompat.from(ctx).cancel(NOTIF); return
        }
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            when (p.getString("applied", "vibrate")) {
                "silent" -> if (am.ringerMode == AudioManager.RINGER_MODE_SILENT) am.ringerMode = p.getInt("prevRinger", AudioManager.RINGER_MODE_NORMAL)
                "dnd" -> if (nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) nm.setInterruptionFilter(p.getInt("prevFilter", NotificationManager.INTERRUPTION_FILTER_ALL))
                else -> if (am.ringerMode == AudioManager.RINGER_MODE_VIBRATE && p.getInt("prevRinger", AudioManager.RINGER_MODE_NORMAL) == AudioManager.RINGER_MODE_NORMAL)
                    am.ringerMode = AudioManager.RINGER_MODE_NORMAL
            }
        } catch (_: SecurityException) {}
        // Only active and reason are cleared; source, until and applied stay stored, and
        // restoreNow reads until after this runs.
        p.edit().putBoolean("active", false).remove("reason").apply()
        NotificationManagerCompat.from(ctx).cancel(NOTIF)
    }

    /** Quick silence: hold until `untilMs`. */
    suspend fun silenceUntil(ctx: Context, untilMs: Long) {
        // Clearing skipUntil lets a new manual hold start even right after "Restore sound now";
        // evaluate applies it immediately.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("manualUntil", untilMs).putLong("skipUntil", 0L).apply()
        evaluate(ctx)
    }
    fun manualActive(ctx: Context) = System.currentTimeMillis() < ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("manualUntil", 0L)
    /** End time (epoch ms) while silenced, or null. */
    fun quietUntil(ctx: Context): Long? =
        if (active(ctx)) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("until", 0L) else null

    /** "Restore sound now" — returns the phone, clears the countdown AND skips past the active
     *  stretch so it won't instantly re-silence. */
    suspend fun restoreNow(ctx: Context) {
        // E.g. a prayer hold until 13:15 restored at 13:05 sets skipUntil to 13:15; evaluate then
        // starts nothing and arms its alarm no earlier than 13:15:01. For a saved-place hold,
        // until is 12 hours ahead, so the skip lasts that long. With no stored until, skipUntil is
        // now.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("manualUntil", 0L).apply()
        // skipUntil = the active stretch's end, so re-evaluation skips it
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("skipUntil", ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("until", System.currentTimeMillis())).apply()
        deactivate(ctx)
        evaluate(ctx)
    }

    private fun notifyActive(ctx: Context, applied: String, w: Win) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists does not reset the user's settings for it, so
        // calling this on every activation is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Auto-silence", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "Shows while Deen360 has quietened your phone for prayer" })
        val mode = when (applied) { "dnd" -> "Do Not Disturb"; "silent" -> "silent"; else -> "vibrate" }
        // Formatted in the device's default zone and locale, e.g. "1:15 PM".
        val until = w.end.format(DateTimeFormatter.ofPattern("h:mm a"))
        val restore = PendingIntent.getBroadcast(ctx, 4601,
            Intent(ctx, QuietReceiver::class.java).setAction(ACTION_RESTORE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(ctx, 4602,
            Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_azan).setColor(0xFFC9A24A.toInt())
            .setContentTitle("Silenced by Deen360 · ${when (w.source) { "mosque" -> "at the mosque"; "manual" -> "quick silence"; else -> "prayer time" }}")
            .setSubText("Phone on $mode")
            .setContentText(
                (if (w.source == "manual") "" else "${w.reason.removeSuffix(" – until you leave")} · ") +
                    if (w.reason.endsWith("until you leave")) "sound comes back when you leave"
                    else "sound comes back at $until")
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setContentIntent(open)
            .addAction(0, "Restore sound now", restore)
        // The notification is posted only while notifications are enabled, and a SecurityException
        // is swallowed; status is still updated either way.
        try { if (NotificationManagerCompat.from(ctx).areNotificationsEnabled())
                NotificationManagerCompat.from(ctx).notify(NOTIF, n.build()) } catch (_: SecurityException) {}
        status.value = "Phone on $mode for ${w.reason} until $until"
    }

    // ---- Geofences: mosques in/near you get an enter/exit fence; one big region fence drives refresh ----
    private fun fenceIntent(ctx: Context) = PendingIntent.getBroadcast(ctx, 4700,
        Intent(ctx, QuietReceiver::class.java).setAction(ACTION_FENCE),
        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Turning mosque mode off, Paid.unlocked returning false or losing background location removes
     * every fence and clears inside and names. The fence PendingIntent is mutable on API 31+
     * because location services write the event into it, which onFence reads back.
     */
    suspend fun updateFences(ctx: Context, center: Pair<Double, Double>?, force: Boolean = false) {
        val client = LocationServices.getGeofencingClient(ctx)
        val o = options(ctx)
        if (!o.mosque || !Paid.unlocked(ctx) || !hasBackgroundLocation(ctx)) {
            client.removeGeofences(fenceIntent(ctx))
            setInside(ctx, emptyMap()); ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("names").apply()
            return
        }
        // Throttle: don't re-register fences more than once per 12h unless forced or given a center
        val lastFence = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("fencedAt", 0L)
        // 43,200,000 ms is 12 hours: if fences were set at 09:00, an unforced call at 15:00
        // returns here, while one at 21:00 proceeds.
        if (center == null && !force && System.currentTimeMillis() - lastFence < 43_200_000L) return
        // The center is the given point, else the device location, else the stored settings
        // location; with none of them the function returns without registering anything.
        val c = center ?: run {
            val dv = deviceLocation(ctx)
            dv?.let { it.latitude to it.longitude } ?: run {
                val sl = AppSettings.load(ctx)
                (sl.latitude?.let { sl.longitude?.let { lon -> it to lon } } ?: return)
            }
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("fencedAt", System.currentTimeMillis()).apply()

        // Insertion-ordered maps put saved places first, so they always survive the 95-fence cap
        // before any search result.
        val names = linkedMapOf<String, String>()          // id -> "name|lat|lon" (for is-inside + coords)
        val reqRadius = linkedMapOf<String, Float>()       // id -> per-fence radius (m)
        // Your saved premises always get fences (and respect the on/off toggle)
        saved(ctx).filter { it.on }.forEach { names[it.id] = "${it.name}|${it.lat}|${it.lon}"; reqRadius[it.id] = it.radius.toFloat() }
        if (o.nearby) {
            // Any search failure leaves only saved places; results are sorted by distance and the
            // nearest 60 are kept.
            runCatching { Mosques.search(ctx, c.first, c.second, 10, true) }
                .getOrNull()?.list?.sortedBy { it.km }?.take(60)
                ?.forEach { names[String.format(Locale.US, "m:%.5f,%.5f", it.lat, it.lon)] = "${it.name}|${it.lat}|${it.lon}" }
        }
        // 95 fences plus the region fence stays under the platform limit of 100 geofences per app.
        // Coordinates come from the last two fields, so a name containing "|" still parses:
        // "A|B|21.4|39.8" gives lat 21.4, lon 39.8.
        val fences = names.entries.take(95).map { (id, pack) ->    // at most 95, plus the region fence
            val parts = pack.split("|"); val lat = parts[parts.size - 2].toDouble(); val lon = parts.last().toDouble()
            // Saved places use their own radius; search results fall back to 120 m.
            Geofence.Builder().setRequestId(id).setCircularRegion(lat, lon, reqRadius[id] ?: MOSQUE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(60_000).build() // batch deliveries
        } + Geofence.Builder().setRequestId(REGION).setCircularRegion(c.first, c.second, REGION_RADIUS)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        // Only id to name is kept; nameOf reads it when an enter event arrives.
        val nm = names.mapValues { it.value.substringBefore("|") }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("names", JSONObject(nm as Map<*, *>).toString()).apply()
        // Removing a fence sends no exit, so places that lose theirs leave the inside map here.
        setInside(ctx, inside(ctx).filterKeys(names.keys.take(95)::contains))
        // Fences are added only after removal completes, so the new set replaces the old one;
        // INITIAL_TRIGGER_ENTER sends an enter event for any fence the phone is already inside,
        // which fills the inside map right away.
        client.removeGeofences(fenceIntent(ctx)).addOnCompleteListener {
            runCatching { client.addGeofences(GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences).build(), fenceIntent(ctx)) }
        }
    }

    /**
     * Falls back to "the mosque" when the id is missing or the stored map cannot be parsed.
     */
    private fun nameOf(ctx: Context, id: String): String =
        runCatching { JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("names", "{}")!!).getString(id) }
            .getOrDefault("the mosque")

    /** Called by the receiver on enter/exit of any fence. */
    suspend fun onFence(ctx: Context, intent: Intent) {
        // An unreadable or failed event changes nothing and skips evaluate.
        val ev = GeofencingEvent.fromIntent(intent) ?: return
        if (ev.hasError()) return
        val ids = (ev.triggeringGeofences ?: emptyList()).map { it.requestId }
        val inside = inside(ctx).toMutableMap()
        when (ev.geofenceTransition) {
            // Enter adds every triggering fence except the region; exit removes all of them, so
            // the region id never lingers in the map.
            Geofence.GEOFENCE_TRANSITION_ENTER -> ids.filter { it != REGION }.forEach { inside[it] = nameOf(ctx, it) }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                ids.forEach { inside.remove(it) }
                // Leaving the area entirely → re-center the fence set on your new location
                if (ids.contains(REGION)) ev.triggeringLocation?.let { updateFences(ctx, it.latitude to it.longitude) }
            }
        }
        setInside(ctx, inside)
        // The inside map is stored first because evaluate reads it back from preferences.
        evaluate(ctx)        // recompute + activate/deactivate immediately
    }
}

/*
 * Builds the quiet-mode settings screen, where the user picks how the phone is silenced and when:
 * at a mosque near prayer times, or by time alone. Choices are kept in the Compose state `o`, and
 * every change goes through `update`, which also saves it with Quiet. A `tick` counter is raised
 * on each resume and after saved-mosque edits, so the permission checks and the saved list are
 * read again. Permission gaps are shown with PermissionNote, whose button sends the user to the
 * system settings screens or asks for the permission.
 */

@Composable
fun QuietSettings() {
    val ctx = LocalContext.current
    // Loaded once, because remember has no key; after that only update changes it, so options
    // changed elsewhere while the screen is shown are not picked up.
    var o by remember { mutableStateOf(Quiet.options(ctx)) }
    // Bumping this counter makes the screen recompose; its value means nothing in itself.
    var tick by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current

    // Coming back from the system settings screens: re-check permissions and the quiet state.
    DisposableEffect(owner) {
        // When added to a lifecycle that is already resumed, the observer is brought up to date
        // and gets ON_RESUME at once, so tick++ and Quiet.refresh also run on first display.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                tick++
                Quiet.refresh(ctx)
            }
        }
        owner.lifecycle.addObserver(obs)
        // Removing the observer when the screen leaves, or when the owner changes and the effect
        // restarts, keeps observers from piling up on the lifecycle.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    val scope = rememberCoroutineScope()

    // Read so the permission checks below run again after a resume.
    tick
    // Both checks run again on every recomposition, so their results are only as fresh as the last
    // tick change or state change.
    val bgOk = Quiet.hasBackgroundLocation(ctx)
    val dndOk = Quiet.hasDndAccess(ctx)
    // If the context is not an Activity, this is null and every `activity?.requestPermissions`
    // call below quietly does nothing.
    val activity = ctx as? Activity

    // The state is set first so the screen redraws with the new choice, then the same object is
    // saved; a caller always passes a copy of o with one field changed.
    fun update(n: Quiet.Options) {
        o = n
        Quiet.save(ctx, n)
    }

    // The banner needs both a non-blank status message and Quiet reporting an active silence.
    if (Quiet.status.value.isNotBlank() && Quiet.active(ctx)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(goldSoft)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the message take the leftover width, which keeps "Restore sound" at
            // the right edge.
            Text(Quiet.status.value, Modifier.weight(1f), color = navyDeep, fontSize = 13.sp)
            Text(
                "Restore sound",
                Modifier
                    .clickable { scope.launch(Dispatchers.IO) { Quiet.restoreNow(ctx) } }
                    .padding(4.dp),
                color = navyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text("Switch my phone to", color = muted, fontSize = 13.sp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The first item of each pair is the value stored in Options.mode, and the second is the
        // label shown; the chip whose key equals o.mode is drawn filled.
        for ((k, label) in listOf("vibrate" to "Vibrate", "silent" to "Silent", "dnd" to "Do Not Disturb")) {
            val sel = o.mode == k
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) navyDeep else Color.White)
                    .border(1.dp, if (sel) navyDeep else line, RoundedCornerShape(10.dp))
                    .clickable { update(o.copy(mode = k)) }
                    .padding(12.dp, 8.dp),
                color = if (sel) Color.White else navyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Shown for "silent" and "dnd" only. The app falls back to vibrate until DND access is
    // granted.
    if (o.mode != "vibrate" && !dndOk) {
        PermissionNote(
            "Silent and Do Not Disturb need \u201cDo Not Disturb access\u201d for Deen360. Until then it uses vibrate.",
            "Allow access"
        ) {
            // Opens the system page for notification policy access; when the user comes back,
            // ON_RESUME bumps tick, so dndOk is checked again and the note goes away once access
            // is on.
            ctx.startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
        }
    }
    if (o.mode == "dnd") {
        Text(
            "Uses your phone's own Do Not Disturb exceptions (e.g. favourite contacts, repeat callers, alarms).",
            Modifier.padding(top = 4.dp),
            color = muted,
            fontSize = 13.sp
        )
    }

    HorizontalDivider(Modifier.padding(vertical = 10.dp))

    val member = Paid.member.value
    // The new value is saved before any permission request, so the toggle stays on even if the
    // user then denies location.
    ToggleRow("\ud83d\udd4c At a mosque, near prayer times", o.mosque) { on ->
        update(o.copy(mosque = on))
        // Only turning the switch on triggers a request, and only while background location is
        // missing; request code 21 marks a fine-plus-coarse request.
        if (on && !bgOk) {
            activity?.requestPermissions(
                arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                21
            )
        }
    }
    Text(
        "From 10 minutes before until 45 minutes after each prayer (Jumu'ah 2 hours; Isha in Ramadan with Taraweeh 2\u00bd hours). Sound comes back when you leave.",
        color = muted,
        fontSize = 13.sp
    )

    // The mosque details appear only when the option is on and Paid.member is true.
    if (o.mosque && member) {
        if (!bgOk) {
            PermissionNote(
                "To notice when you arrive at a mosque, set Location to \u201cAllow all the time\u201d. Deen360 only checks for mosques \u2013 your location never leaves your phone.",
                "Open settings"
            ) {
                // Background location can only be asked for once fine location is granted.
                if (Build.VERSION.SDK_INT >= 29 &&
                    ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 22 marks the background-only request; the branch is taken on
                    // API 29 and above once fine location is granted.
                    activity?.requestPermissions(arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"), 22)
                } else {
                    activity?.requestPermissions(
                        arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                        21
                    )
                }
            }
        }
        ToggleRow("Any mosque on the map", o.nearby) { update(o.copy(nearby = it)) }

        // Keyed on tick and o, the list is read again after Remove, after Save here, after a
        // resume, and after any option change.
        val saved = remember(tick, o) { Quiet.saved(ctx) }
        Text(
            if (saved.isEmpty())
                "Saved mosques: none yet. Tap \u201cSave\u201d on a mosque in Nearby Mosques, or save where you are now."
            else "Saved mosques:",
            color = muted,
            fontSize = 13.sp
        )
        for (s in saved) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(AppIcons.mosque, null, Modifier.size(16.dp), tint = gold)
                Text(
                    s.name,
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = navy,
                    fontSize = 14.sp
                )
                Text(
                    "Remove",
                    Modifier
                        .clickable {
                            // Removing the mosque and then bumping tick is what makes the
                            // remembered list above reload without this entry.
                            Quiet.removeSaved(ctx, s)
                            tick++
                        }
                        .padding(6.dp),
                    color = orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            "\uff0b Save where I am now as a mosque",
            Modifier
                .padding(top = 6.dp)
                .clickable {
                    // Launched in the composition's scope, so the lookup is cancelled if the
                    // screen leaves before deviceLocation returns.
                    scope.launch {
                        val l = deviceLocation(ctx)
                        if (l != null) {
                            // The current position is stored under the fixed name "My mosque";
                            // tick++ then reloads the list so the new entry appears.
                            Quiet.toggleSaved(ctx, "My mosque", l.latitude, l.longitude)
                            tick++
                        } else {
                            // A failed lookup writes to the shared Quiet.status instead of showing
                            // a local error.
                            Quiet.status.value =
                                "Couldn't find your location \u2013 open Nearby Mosques once and try again."
                        }
                    }
                }
                .padding(vertical = 6.dp),
            color = navyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    HorizontalDivider(Modifier.padding(vertical = 10.dp))

    Text("Anywhere (by time only)", color = navy, fontWeight = FontWeight.Bold)
    ToggleRow("Jumu'ah on Fridays (Dhuhr + 1\u00bd hours)", o.jumuah) { update(o.copy(jumuah = it)) }
    ToggleRow("Each prayer time", o.prayers) { update(o.copy(prayers = it)) }
    if (o.prayers) {
        Row(
            Modifier.padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("For", color = muted, fontSize = 13.sp)
            // These are the only durations offered; a stored prayerMinutes outside this list
            // leaves no chip selected.
            for (m in listOf(10, 15, 20, 30)) {
                val sel = o.prayerMinutes == m
                Text(
                    "$m min",
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) navyDeep else Color.White)
                        .border(1.dp, if (sel) navyDeep else line, RoundedCornerShape(10.dp))
                        .clickable { update(o.copy(prayerMinutes = m)) }
                        .padding(10.dp, 6.dp),
                    color = if (sel) Color.White else navyDeep,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
    ToggleRow("Taraweeh in Ramadan (Isha + 1 hour 40 min)", o.taraweeh) { update(o.copy(taraweeh = it)) }
    Text(
        "A quiet notification shows while your phone is silenced, with \u201cRestore sound now\u201d. If you change the sound yourself, Deen360 leaves it as you set it.",
        Modifier.padding(top = 6.dp),
        color = muted,
        fontSize = 13.sp
    )
}

/** A boxed hint with an action button, used for missing permissions. */
@Composable
fun PermissionNote(text: String, button: String, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background and border, so all three follow
    // the same 12dp rounded shape, and the last padding sits inside the border to space the
    // content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cream)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(text, color = navy, fontSize = 13.sp)
        Text(
            button,
            Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(gold)
                .clickable(onClick = onClick)
                .padding(12.dp, 7.dp),
            color = navyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
