/*
 * Keeps the phone's JSON prayer snapshot as a single string under the key "json" in private
 * SharedPreferences, and re-parses it on every read. Every reader, from the day list and
 * next/current prayer to the end times, place and qibla, returns an empty or null result when
 * nothing is stored. Writes go through save, which also asks the tile and complications to
 * re-render. toggle edits the stored snapshot locally first and then messages the phone, while
 * pull copies the synced DataItem into storage and then asks the phone for a fresh one.
 */
package com.draverio.deen360.wear

import android.content.Context
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Reads the phone's prayer snapshot on the watch (delivered over the Data Layer
 * into this app's SharedPreferences), and carries edits back to the phone as messages.
 *
 * Everything is derived on demand from the snapshot rather than cached, so a
 * synced update is reflected immediately.
 */
object State {
    /**
     * Fixed destination for the qibla bearing, in decimal degrees.
     */
    private const val KAABA_LAT = 21.4225
    private const val KAABA_LNG = 39.8262

    const val PATH_STATE = "/deen360/state"    // phone -> watch (DataItem)
    const val PATH_TICK = "/deen360/tick"      // watch -> phone ("date|prayer")
    const val PATH_REFRESH = "/deen360/refresh" // watch -> phone ("pull now")

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("state", Context.MODE_PRIVATE)

    /**
     * Yields null both when nothing is stored and when the stored text does not parse, so a
     * corrupt snapshot looks the same as no snapshot to every caller.
     */
    fun json(ctx: Context): JSONObject? =
        prefs(ctx).getString("json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun save(ctx: Context, text: String) {
        prefs(ctx).edit().putString("json", text).apply()
        refreshSurfaces(ctx) // keep the dashboard tile + complications current
    }

    /** Nudge the system to re-render the tile and complications from fresh data. */
    fun refreshSurfaces(ctx: Context) {
        runCatching {
            TileService.getUpdater(ctx).requestUpdate(PrayerTileService::class.java)
        }
        runCatching {
            ComplicationDataSourceUpdateRequester
                .create(ctx, android.content.ComponentName(ctx, NextPrayerComplication::class.java))
                .requestUpdateAll()
            ComplicationDataSourceUpdateRequester
                .create(ctx, android.content.ComponentName(ctx, PrayerRingComplication::class.java))
                .requestUpdateAll()
            // All three complication requests share one runCatching, so a failure in an earlier
            // request skips the later ones; the tile request is guarded separately.
            RingData.requestUpdates(ctx)
        }
    }

    /** Days the shown Hijri date is moved by, -3..+3; kept beside the snapshot so the page redraws. */
    fun hijriAdj(ctx: Context) = prefs(ctx).getInt("hijriAdj", 0)
    fun setHijriAdj(ctx: Context, v: String) { prefs(ctx).edit().putInt("hijriAdj", v.toInt()).apply() }

    fun place(ctx: Context) = json(ctx)?.optString("place").orEmpty()
    fun updated(ctx: Context) = json(ctx)?.optLong("updated") ?: 0L

    // The Hijri text of snapshot day k; past either end of the week, the nearest day's text with its
    // day number moved on (null where that would leave the month).
    private fun hijriAt(arr: JSONArray, k: Int): String? {
        val j = k.coerceIn(0, arr.length() - 1)
        val text = arr.optJSONObject(j)?.optString("hijri") ?: return null
        val n = (text.substringBefore(' ').toIntOrNull() ?: return null) + k - j
        return if (k == j) text else if (n in 1..29) "$n ${text.substringAfter(' ')}" else null
    }

    fun days(ctx: Context): List<Day> {
        val o = json(ctx) ?: return emptyList()
        val arr = o.optJSONArray("days") ?: return emptyList()
        val zone = ZoneId.systemDefault()
        val adj = hijriAdj(ctx)
        // Only a missing "days" array gives an empty list; an entry lacking "date" or "times", or
        // holding a malformed date, throws from getJSONObject, getString or LocalDate.parse.
        return (0 until arr.length()).map { i ->
            val day = arr.getJSONObject(i)
            val times = day.getJSONObject("times")
            val date = LocalDate.parse(day.getString("date"))
            // prayed and qada are bitmasks where bit i stands for PRAYERS[i]; times keeps only the
            // names present in the snapshot, converted from epoch millis into the device zone.
            Day(
                date = date,
                // Shifted by the Hijri day offset: the text of the snapshot day adj places away.
                hijri = hijriAt(arr, i + adj) ?: day.optString("hijri"),
                // Include Sunrise too, since it is where Fajr ends.
                times = (PRAYERS + "Sunrise")
                    .filter { times.has(it) }
                    .associateWith { Instant.ofEpochMilli(times.getLong(it)).atZone(zone) },
                prayed = day.optInt("prayed"),
                qada = day.optInt("qada"),
                ramadan = day.optBoolean("ramadan"),
            )
        }
    }

    /**
     * Matches on calendar date, so a date absent from the snapshot gives null.
     */
    fun day(ctx: Context, date: LocalDate = LocalDate.now()): Day? =
        days(ctx).firstOrNull { it.date == date }

    /** The next prayer due after [now] (today's: Fajr→…→Isha, then tomorrow Fajr). */
    fun next(ctx: Context, now: ZonedDateTime = ZonedDateTime.now()): Next? =
        days(ctx)
            .flatMap { d -> PRAYERS.mapNotNull { p -> d.times[p]?.let { Next(p, d.date, it) } } }
            .sortedBy { it.at }
            .firstOrNull { it.at.isAfter(now) }

    /** The prayer currently underway — the latest one that has already started. */
    fun current(ctx: Context, now: ZonedDateTime = ZonedDateTime.now()): Next? =
        days(ctx)
            .flatMap { d -> PRAYERS.mapNotNull { p -> d.times[p]?.let { Next(p, d.date, it) } } }
            .sortedBy { it.at }
            .lastOrNull { !it.at.isAfter(now) }

    /** Toggle a prayed-state on the phone (authoritative) and show it immediately. */
    suspend fun toggle(ctx: Context, date: LocalDate, prayer: String, asQada: Boolean = false) {
        val o = json(ctx) ?: return
        val arr = o.getJSONArray("days")
        // The bit is picked by position in PRAYERS, e.g. the third prayer (index 2) gives 1 shl 2
        // = 4.
        val bit = 1 shl PRAYERS.indexOf(prayer)
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            if (d.getString("date") != date.toString()) continue
            // asQada only sets the qada bit. Otherwise, a prayer already logged as qada has that
            // bit cleared and prayed is left unchanged; only when it is not qada does prayed flip
            // via xor.
            if (asQada) d.put("qada", d.optInt("qada") or bit)
            else if (d.optInt("qada") and bit != 0) d.put("qada", d.optInt("qada") and bit.inv())
            else d.put("prayed", d.optInt("prayed") xor bit)
        }
        // Saved and surfaces refreshed even when no day matched the date, and before the phone has
        // answered.
        save(ctx, o.toString())
        // "date|prayer" or "date|prayer|qada" — qada marks a make-up log, not today.
        val tag = if (asQada) "|qada" else ""
        // The date part comes from LocalDate.toString, i.e. ISO yyyy-MM-dd.
        sendToPhone(ctx, PATH_TICK, "$date|$prayer$tag")
    }

    /** Send a one-shot message to every connected node. */
    suspend fun sendToPhone(ctx: Context, path: String, text: String = "") {
        // Every failure is swallowed; with no connected nodes nothing is sent and no error
        // surfaces.
        runCatching {
            val nodes = Wearable.getNodeClient(ctx).connectedNodes.await()
            for (node in nodes) {
                Wearable.getMessageClient(ctx)
                    .sendMessage(node.id, path, text.toByteArray(Charsets.UTF_8)).await()
            }
        }
    }

    /**
     * Apply the already-synced state DataItem if it changed, then ask the phone
     * to refresh.
     */
    suspend fun pull(ctx: Context) {
        runCatching {
            val buffer = Wearable.getDataClient(ctx).dataItems.await()
            try {
                // Only the first item on PATH_STATE is read. It is compared with the raw stored
                // string, so an identical snapshot skips save and its surface refresh.
                buffer.firstOrNull { it.uri.path == PATH_STATE }
                    ?.let { DataMapItem.fromDataItem(it).dataMap.getString("json") }
                    ?.let { if (it != prefs(ctx).getString("json", null)) save(ctx, it) }
            } finally {
                // Released in finally so the buffer is freed even if reading the DataMap throws.
                buffer.release()
            }
        }
        // Sent whether or not the local read succeeded.
        sendToPhone(ctx, PATH_REFRESH)
    }

    /** When [p] ends — the next prayer's start; Ishāʼ ends at tomorrow's Fajr, or 7 hours after it starts. */
    fun ends(ctx: Context, d: Day, p: String): ZonedDateTime? = when (p) {
        "Fajr" -> d.times["Sunrise"]   // ends at sunrise
        "Isha" -> day(ctx, d.date.plusDays(1))?.times?.get("Fajr") ?: d.times["Isha"]?.plusHours(7)
        else -> d.times[PRAYERS[PRAYERS.indexOf(p) + 1]]
    }

    /** Degrees from north to the Kaaba (great-circle). */
    fun qibla(ctx: Context): Double? {
        val o = json(ctx) ?: return null
        if (!o.has("lat") || !o.has("lng")) return null
        // Latitudes and the longitude difference are converted to radians for the trig functions.
        val φ1 = Math.toRadians(o.getDouble("lat"))
        val φ2 = Math.toRadians(KAABA_LAT)
        val Δλ = Math.toRadians(KAABA_LNG - o.getDouble("lng"))
        val y = sin(Δλ) * cos(φ2)
        val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
        // atan2 returns −180..180; adding 360 and taking the remainder maps it to 0..360, e.g. −90
        // becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
}
