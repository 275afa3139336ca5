/*
 * Keeps travel state in the private "travel" preferences: a follow flag, a home city as a JSON
 * object and up to ten recent cities as a JSON array. check is the usual entry point. When the
 * feature is unlocked and following is on, it reads the device position and, after a move of more
 * than 25 km, hands a new City to useCity. useCity writes it into AppSettings as the prayer
 * location, reschedules, bumps changed and recomputes notice. The notice compares home with the
 * saved prayer location, not with the device position.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Travel (musafir — Pro).
 *
 * Keeps a home location and a list of recently used cities, optionally follows
 * the device location, and shows a reference notice about shortening prayers
 * while the prayer location is far from home.
 */
object Travel {

    /**
     * The recent list matches cities by name alone, so two places with the same name replace each
     * other.
     */
    data class City(val name: String, val lat: Double, val lon: Double)

    /** Bumps whenever the city changes so the UI can re-render. */
    val changed: MutableIntState = mutableIntStateOf(0)

    /** Non-null while the person appears to be meaningfully away from home. */
    val notice: MutableState<String?> = mutableStateOf<String?>(null)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("travel", Context.MODE_PRIVATE)

    // ── current city ──
    fun follow(ctx: Context) = prefs(ctx).getBoolean("follow", false)
    fun setFollow(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("follow", on).apply()

    fun home(ctx: Context): City? =
        prefs(ctx).getString("home", null)?.let {
            /**
             * Malformed JSON or a missing key gives null instead of throwing, so a corrupt home
             * reads the same as no home.
             */
            runCatching { JSONObject(it).let { o -> City(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")) } }
                .getOrNull()
        }

    fun setHome(ctx: Context, c: City) = prefs(ctx).edit()
        .putString("home", JSONObject().put("name", c.name).put("lat", c.lat).put("lon", c.lon).toString())
        .apply()

    /** Recently used cities, most recent last (max 10). */
    fun cities(ctx: Context): List<City> = runCatching {
        // A missing key falls back to an empty array, and any parse failure empties the whole
        // list.
        val a = JSONArray(prefs(ctx).getString("cities", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o -> City(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")) } }
    }.getOrDefault(emptyList())

    fun saveCity(ctx: Context, c: City) {
        // Moves an existing entry with the same name to the end. For example, [A, B, C] plus B
        // gives [A, C, B], and an eleventh distinct city drops the oldest.
        val list = (cities(ctx).filter { it.name != c.name } + c).takeLast(10)
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("lat", it.lat).put("lon", it.lon)) }
        prefs(ctx).edit().putString("cities", a.toString()).apply()
    }

    fun removeCity(ctx: Context, c: City) {
        // Drops every entry with that name; if none matches, the same list is written back.
        val list = cities(ctx).filter { it.name != c.name }
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("lat", it.lat).put("lon", it.lon)) }
        prefs(ctx).edit().putString("cities", a.toString()).apply()
    }

    /** Set this city as the prayer location and reschedule. */
    suspend fun useCity(ctx: Context, c: City) = withContext(Dispatchers.IO) {
        val s = AppSettings.load(ctx)
        AppSettings.save(ctx, s.copy(address = c.name, latitude = c.lat, longitude = c.lon))
        // A scheduling failure is swallowed so the counter and notice still update.
        runCatching { Scheduler.scheduleNext(ctx) }
        changed.intValue++
        updateNotice(ctx)
    }

    /**
     * When following is on, switches to the device's city once it is more than
     * 25 km from the saved prayer location; always refreshes the notice.
     */
    suspend fun check(ctx: Context) {
        // A locked feature clears the notice and does nothing else, not even reading preferences.
        if (!Paid.unlocked(ctx)) {
            notice.value = null; return
        }
        if (!follow(ctx)) { updateNotice(ctx); return }
        // A failed location lookup is treated like having no location.
        val loc: Location? = runCatching { deviceLocation(ctx) }.getOrNull()
        val s = AppSettings.load(ctx)
        if (loc == null || s.latitude == null || s.longitude == null) { updateNotice(ctx); return }
        val anchorLat = s.latitude; val anchorLon = s.longitude
        val here = Mosques.distanceKm(anchorLat, anchorLon, loc.latitude, loc.longitude)
        // The condition is negated so a NaN distance also stops here. A move of 30 km continues;
        // one of 20 km only refreshes the notice.
        if (!(here > 25)) { updateNotice(ctx); return }

        // A failed or null reverse lookup falls back to a fixed label.
        val name = runCatching { placeName(ctx, loc.latitude, loc.longitude) }
            .getOrNull() ?: "Current location"
        // First time: treat the saved prayer location as home so we can measure travel distance.
        if (home(ctx) == null) setHome(ctx, City(s.address?.takeIf { it.isNotBlank() } ?: "Home", anchorLat, anchorLon))
        useCity(ctx, City(name, loc.latitude, loc.longitude)) // also calls updateNotice
        updateNotice(ctx)
    }

    /** Surface (or clear) the reference notice based on how far from home we are. */
    private fun updateNotice(ctx: Context) {
        val h = home(ctx)
        val s = AppSettings.load(ctx)
        notice.value = if (h == null || s.latitude == null || s.longitude == null) null
        else {
            val here = Mosques.distanceKm(h.lat, h.lon, s.latitude, s.longitude)
            // Home to prayer location of 120.6 km shows "about 120 km", because toInt truncates;
            // 79.9 km clears the notice.
            if (here >= 80)
                "You're about ${here.toInt()} km from home. While travelling, the four-rak'ah prayers (Dhuhr, Asr, Isha) may be shortened to two, and many scholars allow combining Dhuhr with Asr and Maghrib with Isha. Rules on distance and how long a stay counts as travel differ between madhabs – follow your scholars."
            else null
        }
    }
}
