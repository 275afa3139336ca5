/*
 * Stands in for the AlAdhan API (api.aladhan.com/v1): prayer times by position or by address, a
 * Hijri month of times, the Gregorian-to-Hijri calendar and the 99 names, in that API's JSON shape
 * ({"code":200,"status":"OK","data":...}; errors {"code":400,"status":"BAD_REQUEST","data":"..."}).
 * Times are computed from the sun's position for the date and place, with the method's Fajr and
 * Isha angles (or Isha minutes after Maghrib), the school's Asr shadow and the angle-based rule at
 * high latitudes. Hijri dates come from the JDK's Umm al-Qura calendar. Addresses are looked up in
 * a small list of places.
 */
package standin

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

private const val ALADHAN = "api.aladhan.com"

/** Fajr angle; Isha angle, or minutes after Maghrib when ishaMinutes; Maghrib angle (0 = sunset). */
private class Method(val fajr: Double, val isha: Double, val ishaMinutes: Boolean = false, val maghrib: Double = 0.0)

private val METHOD_PARAMS = mapOf(
    0 to Method(16.0, 14.0, maghrib = 4.0),
    1 to Method(18.0, 18.0),
    2 to Method(15.0, 15.0),
    3 to Method(18.0, 17.0),
    4 to Method(18.5, 90.0, ishaMinutes = true),
    5 to Method(19.5, 17.5),
    7 to Method(17.7, 14.0, maghrib = 4.5),
    8 to Method(19.5, 90.0, ishaMinutes = true),
    9 to Method(18.0, 17.5),
    10 to Method(18.0, 90.0, ishaMinutes = true),
    11 to Method(20.0, 18.0),
    12 to Method(12.0, 12.0),
    13 to Method(18.0, 17.0),
    14 to Method(16.0, 15.0),
    15 to Method(18.0, 18.0),
    16 to Method(18.2, 18.2),
    17 to Method(20.0, 18.0),
    18 to Method(18.0, 18.0),
    19 to Method(18.0, 17.0),
    20 to Method(20.0, 18.0),
    21 to Method(19.0, 17.0),
    22 to Method(18.0, 77.0, ishaMinutes = true),
    23 to Method(18.0, 18.0),
)

private class Place(val names: List<String>, val lat: Double, val lng: Double, val zone: String)

private val PLACES = listOf(
    Place(listOf("mecca", "makkah"), 21.4225, 39.8262, "Asia/Riyadh"),
    Place(listOf("medina", "madinah"), 24.4672, 39.6111, "Asia/Riyadh"),
    Place(listOf("london"), 51.5074, -0.1278, "Europe/London"),
    Place(listOf("new york", "new york city", "nyc"), 40.7128, -74.0060, "America/New_York"),
    Place(listOf("cairo"), 30.0444, 31.2357, "Africa/Cairo"),
    Place(listOf("istanbul"), 41.0082, 28.9784, "Europe/Istanbul"),
    Place(listOf("jakarta"), -6.2088, 106.8456, "Asia/Jakarta"),
    Place(listOf("karachi"), 24.8607, 67.0011, "Asia/Karachi"),
    Place(listOf("dubai"), 25.2048, 55.2708, "Asia/Dubai"),
    Place(listOf("toronto"), 43.6532, -79.3832, "America/Toronto"),
)

private val HIJRI_MONTHS = listOf(
    "Muharram" to "مُحَرَّم", "Safar" to "صَفَر", "Rabi al-Awwal" to "رَبيع الأوَّل", "Rabi al-Thani" to "رَبيع الثاني",
    "Jumada al-Ula" to "جُمادى الأولى", "Jumada al-Akhirah" to "جُمادى الآخرة", "Rajab" to "رَجَب", "Shaban" to "شَعْبان",
    "Ramadan" to "رَمَضان", "Shawwal" to "شَوّال", "Dhu al-Qadah" to "ذوالقعدة", "Dhu al-Hijjah" to "ذوالحجة",
)

private val DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy")
private val HM = DateTimeFormatter.ofPattern("HH:mm")

private class Bad(message: String) : Exception(message)

internal fun aladhanRoutes() {
    fun answer(block: (Request) -> Any): (Request) -> Reply = { r ->
        try {
            Reply.json(JSONObject().put("code", 200).put("status", "OK").put("data", block(r)).toString())
        } catch (e: Bad) {
            Reply.json(JSONObject().put("code", 400).put("status", "BAD_REQUEST").put("data", e.message).toString(), 400)
        }
    }
    StandInServer.route(ALADHAN, "/v1/timings", answer { r -> dayJson(date(r), byPosition(r), r) })
    StandInServer.route(ALADHAN, "/v1/timingsByAddress", answer { r -> dayJson(date(r), byAddress(r), r) })
    StandInServer.route(ALADHAN, "/v1/hijriCalendar", answer { r -> hijriMonth(r, byPosition(r)) })
    StandInServer.route(ALADHAN, "/v1/hijriCalendarByAddress", answer { r -> hijriMonth(r, byAddress(r)) })
    StandInServer.route(ALADHAN, "/v1/gToHCalendar", answer { r ->
        val (m, y) = pathInts(r, "month", "year")
        val ym = YearMonth.of(y, m)
        JSONArray((1..ym.lengthOfMonth()).map { d ->
            val day = ym.atDay(d)
            JSONObject().put("hijri", hijriJson(day)).put("gregorian", gregorianJson(day))
        })
    })
    StandInServer.route(ALADHAN, "/v1/asmaAlHusna", answer {
        JSONArray(ASMA_AL_HUSNA.mapIndexed { i, (name, transliteration, meaning) ->
            JSONObject().put("name", name).put("transliteration", transliteration).put("number", i + 1)
                .put("en", JSONObject().put("meaning", meaning))
        })
    })
}

/** Latitude, longitude and the place's time zone. */
private class Where(val lat: Double, val lng: Double, val zone: ZoneId)

private fun byPosition(r: Request): Where {
    val lat = r.query["latitude"]?.toDoubleOrNull()
    val lng = r.query["longitude"]?.toDoubleOrNull()
    if (lat == null || lng == null || abs(lat) > 90 || abs(lng) > 180) throw Bad("Please specify a valid latitude and longitude.")
    return Where(lat, lng, zoneAt(lat, lng))
}

private fun byAddress(r: Request): Where {
    val address = r.query["address"]?.trim()?.lowercase().orEmpty()
    val place = PLACES.firstOrNull { address in it.names || address.substringBefore(',').trim() in it.names }
        ?: throw Bad("Unable to geocode address.")
    return Where(place.lat, place.lng, ZoneId.of(place.zone))
}

// The zone of the nearest listed place within about 500 km, else the offset of the longitude.
private fun zoneAt(lat: Double, lng: Double): ZoneId {
    val near = PLACES.minByOrNull { km(lat, lng, it.lat, it.lng) }!!
    return if (km(lat, lng, near.lat, near.lng) < 500) ZoneId.of(near.zone)
    else ZoneOffset.ofHours(Math.round(lng / 15).toInt())
}

/** Great-circle distance in km. */
internal fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val h = sin(rad(lat2 - lat1) / 2).let { it * it } + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).let { it * it }
    return 2 * 6371 * asin(Math.sqrt(h))
}

private fun pathInts(r: Request, vararg names: String): List<Int> {
    val parts = r.rest.trim('/').split('/').filter { it.isNotEmpty() }
    return names.mapIndexed { i, n -> parts.getOrNull(i)?.toIntOrNull() ?: throw Bad("Please specify a valid $n.") }
}

private fun date(r: Request): LocalDate? {
    val text = r.rest.trim('/').ifEmpty { return null }
    return runCatching { LocalDate.parse(text, DMY) }.getOrNull()
        ?: throw Bad("Please specify a valid date in the DD-MM-YYYY format.")
}

private fun hijriMonth(r: Request, w: Where): JSONArray {
    val (year, month) = pathInts(r, "year", "month")
    val first = runCatching { HijrahDate.of(year, month, 1) }.getOrNull() ?: throw Bad("Please specify a valid Hijri month and year.")
    val start = LocalDate.from(first)
    return JSONArray((0 until first.lengthOfMonth()).map { dayJson(start.plusDays(it.toLong()), w, r) })
}

private fun dayJson(day: LocalDate?, w: Where, r: Request): JSONObject {
    val id = r.query["method"]?.toIntOrNull() ?: 3
    val method = METHOD_PARAMS[id] ?: throw Bad("Please specify a valid method.")
    val school = r.query["school"]?.toIntOrNull() ?: 0
    if (school !in 0..1) throw Bad("Please specify a valid school.")
    val date = day ?: LocalDate.now(w.zone)
    val times = timings(date, w, method, school)
    return JSONObject()
        .put("timings", JSONObject().also { o -> times.forEach { (k, v) -> o.put(k, v.atZone(w.zone).format(HM)) } })
        .put("date", JSONObject()
            .put("hijri", hijriJson(date))
            .put("gregorian", gregorianJson(date)))
        .put("meta", JSONObject()
            .put("latitude", w.lat).put("longitude", w.lng).put("timezone", w.zone.id))
}

private fun gregorianJson(d: LocalDate) = JSONObject().put("date", d.format(DMY))

private fun hijriJson(d: LocalDate): JSONObject {
    val h = HijrahDate.from(d)
    val day = h.get(ChronoField.DAY_OF_MONTH)
    val month = h.get(ChronoField.MONTH_OF_YEAR)
    val year = h.get(ChronoField.YEAR)
    val (en, ar) = HIJRI_MONTHS[month - 1]
    return JSONObject().put("day", "%02d".format(day))
        .put("month", JSONObject().put("number", month).put("en", en).put("ar", ar))
        .put("year", year.toString())
}

// ---------------------------------------------------------------- sun position and prayer times

private fun rad(d: Double) = d * PI / 180
private fun deg(r: Double) = r * 180 / PI

/** Sun's declination (degrees) and the equation of time (hours) at Julian day jd. */
private fun sun(jd: Double): Pair<Double, Double> {
    val d = jd - 2451545.0
    val g = (357.529 + 0.98560028 * d).mod(360.0)
    val q = (280.459 + 0.98564736 * d).mod(360.0)
    val l = (q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g))).mod(360.0)
    val e = 23.439 - 0.00000036 * d
    val ra = (deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15).mod(24.0)
    val eqt = (q / 15 - ra + 12).mod(24.0) - 12
    return deg(asin(sin(rad(e)) * sin(rad(l)))) to eqt
}

/**
 * The day's times as instants. Hours are counted in UTC from the start of the date; each time is
 * worked out twice, the second time with the sun's position at the first result.
 */
private fun timings(date: LocalDate, w: Where, m: Method, school: Int): Map<String, Instant> {
    val jd0 = date.toEpochDay() + 2440587.5
    fun noon(t: Double) = 12 - sun(jd0 + t / 24).second - w.lng / 15
    // Hours from noon until the sun is `below` degrees under the horizon (negative: above it).
    fun span(below: Double, t: Double): Double {
        val decl = sun(jd0 + t / 24).first
        return deg(acos((-sin(rad(below)) - sin(rad(decl)) * sin(rad(w.lat))) / (cos(rad(decl)) * cos(rad(w.lat))))) / 15
    }
    fun refine(guess: Double, f: (Double) -> Double) = f(f(guess))
    val base = 12 - w.lng / 15
    val dhuhr = refine(base) { noon(it) }
    val sunrise = refine(base - 6) { noon(it) - span(0.833, it) }
    val sunset = refine(base + 6) { noon(it) + span(0.833, it) }
    val asr = refine(base + 3) { t ->
        val decl = sun(jd0 + t / 24).first
        // The sun's altitude when a shadow is `school + 1` times an object's length plus its noon shadow.
        val altitude = deg(atan(1 / (school + 1 + tan(rad(abs(w.lat - decl))))))
        noon(t) + span(-altitude, t)
    }
    var fajr = refine(base - 7) { noon(it) - span(m.fajr, it) }
    // Angle-based rule: Fajr and an angle-based Isha stay within angle/60 of the night from the sun.
    val night = 24 - (sunset - sunrise)
    if (fajr.isNaN() || sunrise - fajr > m.fajr / 60 * night) fajr = sunrise - m.fajr / 60 * night
    val maghrib = if (m.maghrib == 0.0) sunset else refine(base + 6) { noon(it) + span(m.maghrib, it) }
        .let { if (it.isNaN() || it - sunset > m.maghrib / 60 * night) sunset + m.maghrib / 60 * night else it }
    var isha = if (m.ishaMinutes) maghrib + m.isha / 60 else refine(base + 7) { noon(it) + span(m.isha, it) }
    if (!m.ishaMinutes && (isha.isNaN() || isha - sunset > m.isha / 60 * night)) isha = sunset + m.isha / 60 * night
    val start = date.atStartOfDay(ZoneOffset.UTC).toInstant()
    fun at(h: Double) = start.plusSeconds((h * 60).roundToLong() * 60)
    return linkedMapOf(
        "Fajr" to at(fajr), "Sunrise" to at(sunrise), "Dhuhr" to at(dhuhr), "Asr" to at(asr),
        "Sunset" to at(sunset), "Maghrib" to at(maghrib), "Isha" to at(isha),
        "Imsak" to at(fajr - 10.0 / 60), "Midnight" to at(sunset + night / 2),
    )
}
