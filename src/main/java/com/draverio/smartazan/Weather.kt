/*
 * Fetches current weather and a six-day daily forecast for the user's location, caching both the
 * response and the geocoded address in a private preferences file. get moves the work onto the IO
 * dispatcher and calls load. load serves the cache while it is under an hour old and was stored
 * for the same location key; otherwise it resolves coordinates through coords, downloads, stamps
 * the unit, stores and parses. parse turns the stored JSON into Now and Day values, returning null
 * on any malformed field. label and icon map the numeric weather codes in those values to display
 * text and drawables.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.annotation.DrawableRes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.Locale

/**
 * Current conditions + a daily forecast from Open-Meteo.
 * Location = the user's manual coords (Settings) → their saved address, geocoded
 * through PrayerTimes.resolveAddress; without either, only the cached value is used.
 */
object Weather {

    private const val PREFS = "weather"
    /**
     * Cache lifetime in milliseconds: 60 × 60 × 1000 = 3,600,000, one hour.
     */
    private const val MAX_AGE = 60 * 60 * 1000L

    /**
     * F for the countries that use it (by locale region), C elsewhere.
     */
    private fun fahrenheit(): Boolean {
        // Only the default locale's region is compared, uppercased so a lowercase region still
        // matches; an empty region falls to Celsius.
        val us = setOf("US", "LR", "MM", "BS", "BZ", "KY", "PW", "FM", "MH")
        return Locale.getDefault().country.uppercase(Locale.ROOT) in us
    }


    /**
     * hi and lo are rounded to whole degrees in whatever unit the response was stored with.
     */
    data class Day(
        val date: LocalDate,
        val code: Int,      // WMO
        val hi: Int,
        val lo: Int,
        val rain: Int = 0,  // max precipitation probability, %
    )

    data class Now(
        val temp: Int,
        val code: Int,
        val unit: String,   // "C" / "F"
        val days: List<Day>,
        val feels: Int? = null,
    )

    suspend fun get(ctx: Context, s: AppSettings): Now? = withContext(Dispatchers.IO) {
        load(ctx, s)
    }

    private suspend fun load(ctx: Context, s: AppSettings): Now? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedJson = prefs.getString("json", null)
        // Both conditions must hold: a missing "at" reads as 0, so it is never fresh. Changing the
        // saved address changes where(s), so even a ten-minute-old entry is refetched.
        val fresh = System.currentTimeMillis() - prefs.getLong("at", 0L) < MAX_AGE &&
            prefs.getString("where", "") == where(s)
        if (cachedJson != null && fresh) return parse(cachedJson)
        return try {
            // With no resolvable coordinates, the stale cache is returned instead, which is null
            // when nothing was ever stored.
            val (lat, lon) = coords(ctx, s) ?: return cachedJson?.let { parse(it) }
            val unitParam = if (fahrenheit()) "&temperature_unit=fahrenheit" else ""
            val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,apparent_temperature,weather_code" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                "&timezone=auto&forecast_days=6" + unitParam
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("User-Agent", "Deen360-Android")
            }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            // The unit is written into the stored JSON so parse can report it later, even after
            // the locale region changes.
            val withUnit = JSONObject(raw).put("_unit", if (fahrenheit()) "F" else "C")
            prefs.edit()
                .putString("json", withUnit.toString())
                .putLong("at", System.currentTimeMillis())
                .putString("where", where(s))
                .apply()
            // Parsing the serialized copy makes the returned value match what a later cached()
            // read gives.
            parse(withUnit.toString())
        } catch (e: Throwable) {
            // Any failure, including geocoding errors thrown from coords, stores a message of at
            // most 80 characters for lastError. It then falls back to the old cache even when
            // stale.
            prefs.edit().putString("err", (e.javaClass.simpleName + ": " + (e.message ?: "")).take(80)).apply()
            cachedJson?.let { parse(it) }
        }
    }

    /** Last recorded fetch failure, if any. */
    fun lastError(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("err", null)

    /** The last cached forecast — null until one has been stored. */
    fun cached(ctx: Context): Now? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("json", null)?.let { parse(it) }

    /**
     * Location key for cache invalidation: a change to latitude, longitude or address forces a
     * refetch.
     */
    private fun where(s: AppSettings) =
        "${s.latitude},${s.longitude},${s.address}"

    private suspend fun coords(ctx: Context, s: AppSettings): Pair<Double, Double>? {
        // Manual coordinates take priority over the address.
        if (s.latitude != null && s.longitude != null) return s.latitude to s.longitude
        if (s.address.isBlank()) return null
        // Reuse the geocode already stored for this address.
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reuse is keyed only on the exact address string. Coordinates are stored as floats, so
        // reused values carry less precision than a fresh resolve.
        if (prefs.getString("geo_for", null) == s.address)
            return prefs.getFloat("geo_lat", 0f).toDouble() to prefs.getFloat("geo_lon", 0f).toDouble()
        // method and school are passed along, but the stored geocode is reused regardless of them.
        val r = PrayerTimes.resolveAddress(s.address, s.method, s.school)
        prefs.edit()
            .putString("geo_for", s.address)
            .putFloat("geo_lat", r.first.toFloat()).putFloat("geo_lon", r.second.toFloat())
            .apply()
        return r
    }

    private fun parse(json: String): Now? = try {
        val o = JSONObject(json)
        val cur = o.getJSONObject("current")
        val dly = o.getJSONObject("daily")
        val times = dly.getJSONArray("time")
        // Each day reads index i from the parallel daily arrays, with "time" setting the count. A
        // shorter companion array throws, and parse returns null.
        val days = (0 until times.length()).map { i ->
            Day(
                date = LocalDate.parse(times.getString(i)),
                code = dly.getJSONArray("weather_code").getInt(i),
                hi = Math.round(dly.getJSONArray("temperature_2m_max").getDouble(i)).toInt(),
                lo = Math.round(dly.getJSONArray("temperature_2m_min").getDouble(i)).toInt(),
                rain = dly.optJSONArray("precipitation_probability_max")?.optInt(i, 0) ?: 0,
            )
        }
        Now(
            temp = Math.round(cur.getDouble("temperature_2m")).toInt(),
            code = cur.getInt("weather_code"),
            unit = o.optString("_unit", "C"),
            days = days,
            feels = if (cur.has("apparent_temperature"))
                Math.round(cur.getDouble("apparent_temperature")).toInt() else null,
        )
    } catch (e: Throwable) { null }

    /**
     * Codes outside the listed groups, e.g. 4 or 90, show a dash.
     */
    fun label(code: Int): String = when {
        code == 0 -> "Clear"
        code == 1 -> "Mostly clear"
        code == 2 -> "Partly cloudy"
        code == 3 -> "Cloudy"
        code == 45 || code == 48 -> "Fog"
        code in 51..57 -> "Drizzle"
        code in 61..67 -> "Rain"
        code in 80..82 -> "Showers"
        code in 71..77 || code == 85 || code == 86 -> "Snow"
        code in 95..99 -> "Thunderstorm"
        else -> "—"
    }

    /** A line icon per condition (night-adaptive for clear/partly). */
    @DrawableRes
    fun icon(code: Int, night: Boolean = false): Int = when {
        // night only affects codes 0–2. Unlike label, drizzle and rain share one icon, and unknown
        // codes get the cloud.
        code == 0 || code == 1 -> if (night) R.drawable.ic_wx_moon else R.drawable.ic_wx_sun
        code == 2 -> if (night) R.drawable.ic_wx_night_cloud else R.drawable.ic_wx_partly
        code == 3 || code == 45 || code == 48 -> R.drawable.ic_wx_cloud
        code in 51..67 || code in 80..82 -> R.drawable.ic_wx_rain
        code in 71..77 || code == 85 || code == 86 -> R.drawable.ic_wx_snow
        code in 95..99 -> R.drawable.ic_wx_storm
        else -> R.drawable.ic_wx_cloud
    }
}
