/*
 * Computes zakat entry values and builds a month of Hijri calendar days. The zakat helpers turn
 * entered strings into numbers, count missing or non-numeric text as 0, and multiply gold and
 * silver weights by the given prices. hijriMonth runs on the IO dispatcher and reads a cached
 * response for the month or fetches one. It then maps each day to an HDay, with its observances
 * looked up in majorOccasions.
 */
package com.draverio.smartazan

import android.content.Context
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ============================== ZAKAT ======================================
private fun zakatNumber(value: String?): Double = value?.toDoubleOrNull() ?: 0.0

// Values gold and silver entries by weight times the current price; other entries are taken as amounts.
private fun zakatValue(gp: Double, sp: Double, zakatValues: Map<String, String>, c: ZakatCat): Double = when (c.grams) {
    "gold" -> zakatNumber(zakatValues[c.key]) * gp
    "silver" -> zakatNumber(zakatValues[c.key]) * sp
    else -> zakatNumber(zakatValues[c.key])
}

// ======================== HIJRI CALENDAR ===================================
private suspend fun hijriMonth(ctx: Context, ym: YearMonth): List<HDay> = withContext(Dispatchers.IO) {
    val p = ctx.getSharedPreferences("hijri_cal", Context.MODE_PRIVATE)
    // The key is the YearMonth text, such as "2024-03", so each month is cached once and served
    // from preferences afterwards.
    val key = ym.toString()
    // On a cache miss, the response body is stored as-is before it is parsed.
    val body = p.getString(key, null) ?: PrayerTimes.httpGet(
        "https://api.aladhan.com/v1/gToHCalendar/${ym.monthValue}/${ym.year}", 10000
    ).also { p.edit().putString(key, it).apply() }
    val data = JSONObject(body).getJSONArray("data").objs().map { d ->
        val g = d.getJSONObject("gregorian")
        val hdr = d.getJSONObject("hijri")
        // The date arrives day-first, so the parts are reversed: "05-03-2024" becomes
        // LocalDate.of(2024, 3, 5).
        val parts = g.getString("date").split("-") // dd-MM-yyyy
        val date = LocalDate.of(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())
        val mNum = hdr.getJSONObject("month").getInt("number")
        // The Hijri day and year arrive as strings and go through toInt, which throws on
        // non-numeric text.
        HDay(date, hdr.getString("day").toInt(),
            hdr.getJSONObject("month").getString("en"),
            hdr.getJSONObject("month").getString("ar"),
            hdr.getString("year").toInt(), majorOccasions(mNum, hdr.getString("day").toInt()))
    }
    data
}

/**
 * Matches on the Hijri (month, day) pair, so (12, 10) gives Eid al-Adha and any unlisted pair
 * gives an empty list.
 */
private fun majorOccasions(month: Int, day: Int): List<String> = when (month to day) {
    1 to 1 -> listOf("Islamic New Year")
    1 to 9 -> listOf("Tasu'a – fasting recommended")
    1 to 10 -> listOf("Ashura – fasting recommended")
    9 to 1 -> listOf("Ramadan begins")
    9 to 20 -> listOf("Last ten nights begin tonight – seek Laylat al-Qadr")
    10 to 1 -> listOf("Eid al-Fitr")
    12 to 1 -> listOf("First ten days of Dhu al-Hijjah")
    12 to 8 -> listOf("Hajj begins (Day of Tarwiyah)")
    12 to 9 -> listOf("Day of Arafah – fasting recommended")
    12 to 10 -> listOf("Eid al-Adha")
    12 to 11, 12 to 12, 12 to 13 -> listOf("Days of Tashreeq")
    else -> emptyList()
}
