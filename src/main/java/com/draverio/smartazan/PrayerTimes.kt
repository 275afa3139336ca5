/*
 * Two lookup tables pair a code with a display label: integer codes for calculation authorities
 * and string keys for Asr schools. List order sets display order and is independent of the code
 * values. PrayerTimes fetches the day's times and Hijri date for those codes from the web API.
 */
package com.draverio.smartazan

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Codes are not in numeric order and skip no reuse check, so each code must stay unique for
 * lookups by code to find a single label.
 */
val METHODS = listOf(
    2 to "Islamic Society of North America (ISNA)",
    3 to "Muslim World League",
    1 to "University of Islamic Sciences, Karachi",
    4 to "Umm Al-Qura University, Makkah",
    5 to "Egyptian General Authority of Survey",
    15 to "Moonsighting Committee Worldwide",
    0 to "Shia Ithna-Ashari (Leva Institute, Qum)",
    7 to "Institute of Geophysics, University of Tehran",
    8 to "Gulf Region",
    9 to "Kuwait",
    10 to "Qatar",
    16 to "Dubai",
    11 to "Majlis Ugama Islam Singapura",
    17 to "JAKIM Malaysia",
    20 to "KEMENAG Indonesia",
    12 to "Union des Organisations Islamiques de France",
    13 to "Diyanet İşleri Başkanlığı, Turkey",
    14 to "Spiritual Administration of Muslims of Russia",
    18 to "Tunisia",
    19 to "Algeria",
    21 to "Morocco",
    22 to "Comunidade Islâmica de Lisboa",
    23 to "Jordan",
)

/**
 * Keys are lowercase identifiers; labels note which Asr timing each school uses.
 */
val MADHABS = listOf(
    "hanafi" to "Sunni – Hanafi (later Asr)",
    "shafi" to "Sunni – Shafi'i (earlier Asr)",
    "maliki" to "Sunni – Maliki (earlier Asr)",
    "hanbali" to "Sunni – Hanbali (earlier Asr)",
    "jafari" to "Shia – Ja'fari",
)

/**
 * Client of the AlAdhan prayer-times API. A day's answer is kept in preferences under the place,
 * method, school and date, so widgets and alarms reuse it; entries older than yesterday are dropped
 * when a new one is stored. Every failed fetch throws, and callers catch.
 */
object PrayerTimes {
    private const val API = "https://api.aladhan.com/v1/"
    private const val PREFS = "prayer_times"
    private val DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    /** times holds Imsak, Fajr, Sunrise, Dhuhr, Asr, Maghrib and Isha in the place's time zone. */
    data class DayInfo(
        val date: LocalDate,
        val times: Map<String, ZonedDateTime>,
        val hijriText: String,
        val hijriDay: Int,
        val hijriMonth: Int,
        val hijriYear: Int,
    ) {
        val isRamadan: Boolean get() = hijriMonth == 9
    }

    /** The five prayers and Sunrise for today. */
    suspend fun today(ctx: Context, s: AppSettings): Map<String, ZonedDateTime> = forDay(ctx, s, LocalDate.now())

    suspend fun forDay(ctx: Context, s: AppSettings, day: LocalDate): Map<String, ZonedDateTime> =
        dayInfo(ctx, s, day).times - "Imsak"

    suspend fun dayInfo(ctx: Context, s: AppSettings, date: LocalDate): DayInfo = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "${s.latitude},${s.longitude},${s.address}|${s.method}|${s.school}|$date"
        val body = prefs.getString(key, null) ?: httpGet(url("timings", date.format(DAY), s), 10_000).also { body ->
            val old = LocalDate.now().minusDays(1).toString()
            val e = prefs.edit()
            prefs.all.keys.filter { it.substringAfterLast('|') < old }.forEach { e.remove(it) }
            e.putString(key, body).apply()
        }
        day(JSONObject(body).getJSONObject("data"))
    }

    /** Every day of Ramadan (Hijri month 9) of hijriYear, in date order. */
    suspend fun ramadan(ctx: Context, s: AppSettings, hijriYear: Int): List<DayInfo> = withContext(Dispatchers.IO) {
        val data = JSONObject(httpGet(url("hijriCalendar", "$hijriYear/9", s), 15_000)).getJSONArray("data")
        (0 until data.length()).map { day(data.getJSONObject(it)) }
    }

    /** Latitude and longitude of a typed place, as the API geocodes it; throws when it is not found. */
    suspend fun resolveAddress(address: String, method: Int, school: Int): Pair<Double, Double> = withContext(Dispatchers.IO) {
        val q = "address=${URLEncoder.encode(address, "UTF-8")}&method=$method&school=$school"
        val meta = JSONObject(httpGet(API + "timingsByAddress/${LocalDate.now().format(DAY)}?$q", 10_000))
            .getJSONObject("data").getJSONObject("meta")
        meta.getDouble("latitude") to meta.getDouble("longitude")
    }

    /**
     * Typed "lat, lon" is taken as it is; otherwise the device geocoder is asked first and the API
     * second. Null when neither finds the place.
     */
    suspend fun geocode(ctx: Context, address: String): Address? {
        val text = address.trim()
        if (COORDS.matches(text)) {
            val (lat, lng) = text.split(",").map { it.trim().toDouble() }
            return Address(Locale.getDefault()).apply { latitude = lat; longitude = lng }
        }
        runCatching { Geocoder(ctx, Locale.getDefault()).getFromLocationName(text, 1)?.firstOrNull() }.getOrNull()
            ?.takeIf { it.hasLatitude() && it.hasLongitude() }?.let { return it }
        val s = AppSettings.load(ctx)
        val (lat, lng) = runCatching { resolveAddress(text, s.method, s.school) }.getOrNull() ?: return null
        return Address(Locale.getDefault()).apply { latitude = lat; longitude = lng }
    }

    /** Blocking GET that returns the body; throws on an I/O error or a status outside 2xx. */
    fun httpGet(url: String, timeoutMs: Int): String {
        val u = URL(url)
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} from ${u.host}")
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    // Coordinates when both are known, else the address: the "ByAddress" form of the route.
    private fun url(route: String, path: String, s: AppSettings): String {
        val where = if (s.latitude != null && s.longitude != null) "/$path?latitude=${s.latitude}&longitude=${s.longitude}"
            else "ByAddress/$path?address=${URLEncoder.encode(s.address, "UTF-8")}"
        return API + "$route$where&method=${s.method}&school=${s.school}"
    }

    private fun day(d: JSONObject): DayInfo {
        val timings = d.getJSONObject("timings")
        val date = d.getJSONObject("date")
        val hijri = date.getJSONObject("hijri")
        val zone = ZoneId.of(d.getJSONObject("meta").getString("timezone"))
        val g = LocalDate.parse(date.getJSONObject("gregorian").getString("date"), DAY)
        // Times come as "HH:mm", sometimes followed by " (TZ)". Asr, Maghrib or Isha shown earlier
        // than Dhuhr fall after midnight, on the next day.
        val dhuhr = LocalTime.parse(timings.getString("Dhuhr").substringBefore(' '))
        val times = listOf("Imsak", "Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha").associateWith {
            val t = LocalTime.parse(timings.getString(it).substringBefore(' '))
            val late = it in listOf("Asr", "Maghrib", "Isha") && t.isBefore(dhuhr)
            ZonedDateTime.of(if (late) g.plusDays(1) else g, t, zone)
        }
        val month = hijri.getJSONObject("month")
        val hDay = hijri.getString("day").toInt()
        val hYear = hijri.getString("year").toInt()
        return DayInfo(g, times, "$hDay ${month.getString("en")} $hYear AH", hDay, month.getInt("number"), hYear)
    }
}
