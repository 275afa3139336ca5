/*
 * Stands in for the weather forecast API (api.open-meteo.com): GET /v1/forecast?latitude=&longitude=
 * answers "current" (temperature_2m, apparent_temperature, weather_code) and "daily" (time,
 * weather_code, temperature_2m_max/min, precipitation_probability_max) for forecast_days days.
 * The weather is a plain model of the request: the yearly mean falls with latitude, the seasons
 * swing with the day of the year (opposite in the south), the hour follows a daily curve with its
 * peak at 15:00 local (local = longitude / 15 hours), and the sky of each day is drawn from a hash
 * of place and date. temperature_unit=fahrenheit converts. Without a position it answers 400.
 */
package standin

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** WMO codes the model picks from, with the chance of rain each stands for. */
private val SKIES = listOf(0 to 0, 1 to 5, 2 to 10, 3 to 25, 45 to 15, 61 to 80, 80 to 60, 95 to 70)

internal fun weatherRoutes() {
    StandInServer.route("api.open-meteo.com", "/v1/forecast") { req ->
        val lat = req.query["latitude"]?.toDoubleOrNull()
        val lon = req.query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
            return@route Reply.json("""{"error":true,"reason":"Parameter 'latitude' and 'longitude' must be valid coordinates"}""", 400)
        val days = (req.query["forecast_days"]?.toIntOrNull() ?: 7).coerceIn(1, 16)
        val fahrenheit = req.query["temperature_unit"] == "fahrenheit"
        val offset = ZoneOffset.ofTotalSeconds(((lon / 15).roundToInt() * 3600).coerceIn(-18 * 3600, 18 * 3600))
        val now = Instant.now().atOffset(offset)
        val unit = { c: Double -> if (fahrenheit) c * 9 / 5 + 32 else c }
        val round1 = { v: Double -> (v * 10).roundToInt() / 10.0 }

        val daily = (0 until days).map { forecast(lat, lon, now.toLocalDate().plusDays(it.toLong())) }
        val today = daily[0]
        // Lowest at 03:00, highest at 15:00.
        val hour = now.hour + now.minute / 60.0
        val temp = today.lo + (today.hi - today.lo) * (1 - cos((hour - 3) / 12 * PI)) / 2
        val feels = if (temp < 10) temp - 2.5 else if (temp > 27) temp + 2 else temp - 0.5

        val o = JSONObject()
            .put("latitude", lat).put("longitude", lon)
            .put("timezone", "GMT").put("utc_offset_seconds", offset.totalSeconds)
            .put("current_units", JSONObject().put("temperature_2m", if (fahrenheit) "°F" else "°C"))
            .put("current", JSONObject()
                .put("time", now.toLocalDateTime().withSecond(0).withNano(0).toString())
                .put("temperature_2m", round1(unit(temp)))
                .put("apparent_temperature", round1(unit(feels)))
                .put("weather_code", today.code))
            .put("daily", JSONObject()
                .put("time", JSONArray(daily.map { it.date.toString() }))
                .put("weather_code", JSONArray(daily.map { it.code }))
                .put("temperature_2m_max", JSONArray(daily.map { round1(unit(it.hi)) }))
                .put("temperature_2m_min", JSONArray(daily.map { round1(unit(it.lo)) }))
                .put("precipitation_probability_max", JSONArray(daily.map { it.rain })))
        Reply.json(o.toString())
    }
}

private class Forecast(val date: LocalDate, val code: Int, val hi: Double, val lo: Double, val rain: Int)

private fun forecast(lat: Double, lon: Double, date: LocalDate): Forecast {
    val mean = 30 - 0.35 * abs(lat)
    // Warmest in mid-July in the north, mid-January in the south.
    val season = cos(2 * PI * (date.dayOfYear - 196) / 365.25) * (if (lat >= 0) 1 else -1)
    val swing = 0.15 * abs(lat)
    val seed = (lat * 1000).roundToInt() * 31L + (lon * 1000).roundToInt() * 17L + date.toEpochDay() * 7919L
    val pick = Math.floorMod(seed xor (seed ushr 7), SKIES.size.toLong()).toInt()
    val (sky, rain) = SKIES[pick]
    val mid = mean + swing * season
    // Cloud and rain narrow the day's range.
    val range = if (sky >= 45) 6.0 else 10.0
    val code = if (sky in 61..80 && mid < 1) 71 else sky
    return Forecast(date, code, mid + range / 2, mid - range / 2, rain)
}
