/*
 * Picks one Quran reference per day from a fixed rotation and resolves it to Arabic text, English
 * text and surah name. today first reads locally loaded Quran data; if that throws, it falls back
 * to a network fetch. That fetch reuses a response saved in preferences for the current date and
 * downloads only when none exists. Downloaded JSON is saved with today's date, and parse turns a
 * saved or fresh response into an Ayah.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Verse of the Day — one ayah that rotates daily. */
object Verse {

    private val REFS = listOf(
        "13:28", "2:286", "94:5", "94:6", "2:152", "65:3", "3:139", "39:53",
        "2:186", "40:60", "8:46", "29:69", "2:153", "3:173", "9:51", "20:114",
        "17:80", "21:87", "93:5", "93:3", "55:13", "50:16", "2:45", "3:8",
        "25:74", "14:7", "16:128", "57:4", "64:11", "65:2", "2:201", "3:159",
        "4:28", "6:162", "7:23", "11:88", "12:87", "18:10", "20:25", "28:24",
        "33:41", "35:2", "39:10", "42:30", "47:7", "49:13", "51:56", "59:22",
        "67:2", "112:1",
    )

    /**
     * The index advances by one each day within a year but jumps at New Year; e.g. 1 Jan 2025
     * gives (1 + 2025) % 50 = 26, which is "16:128".
     */
    fun refForToday(day: LocalDate = LocalDate.now()): String =
        REFS[(day.dayOfYear + day.year) % REFS.size]

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("verse", Context.MODE_PRIVATE)

    /** Fully offline verse when the Quran data is already cached (no network). */
    fun cached(ctx: Context): Ayah? {
        val quran = QuranData.cached() ?: return null
        val parts = refForToday().split(":").map { it.toInt() }
        val (s, a) = parts[0] to parts[1]
        return Ayah("$s:$a", quran.arabic(s, a), quran.english(s, a), quran.surah(s).name)
    }

    /** Today's verse saved from an earlier download, if any. */
    private fun onlineCached(ctx: Context): Ayah? {
        val p = prefs(ctx)
        // A saved response counts only if its stored ISO date equals today's; a missing date falls
        // back to the default and misses.
        if (p.getString("date", "") != LocalDate.now().toString()) return null
        // A broken or unparsable saved body yields null, so online downloads again.
        return runCatching { parse(JSONObject(p.getString("json", "")!!)) }.getOrNull()
    }

    suspend fun today(ctx: Context): Ayah? {
        // The return inside this block exits today on success; any exception from loading or
        // lookup is swallowed and control falls through to the network path.
        runCatching {
            val quran = QuranData.load(ctx)
            val parts = refForToday().split(":").map { it.toInt() }
            val (s, a) = parts[0] to parts[1]
            return Ayah("$s:$a", quran.arabic(s, a), quran.english(s, a), quran.surah(s).name)
        }
        return online(ctx)
    }

    private suspend fun online(ctx: Context): Ayah? {
        return onlineCached(ctx) ?: withContext(Dispatchers.IO) {
            try {
                val ref = refForToday()
                val url = "https://api.alquran.cloud/v1/ayah/$ref/editions/quran-uthmani,en.pickthall"
                val body = PrayerTimes.httpGet(url, 8000)
                val ayah = parse(JSONObject(body))
                // The raw body is saved only after parse succeeded, so a malformed response is
                // never reused.
                prefs(ctx).edit()
                    .putString("date", LocalDate.now().toString())
                    .putString("json", body).apply()
                ayah
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun parse(o: JSONObject): Ayah {
        val data = o.getJSONArray("data")
        // Entry 0 is the Arabic edition and entry 1 the English, following the edition order in
        // the request; surah number and name come from the Arabic entry.
        val ar = data.getJSONObject(0)
        val en = data.getJSONObject(1)
        val surah = ar.getJSONObject("surah")
        val ref = "${surah.getInt("number")}:${ar.getInt("numberInSurah")}"
        var arabic = ar.getString("text").trim()
        // The API prefixes the first ayah of each surah (except Al-Fatiha) with the basmala.
        if (surah.getInt("number") != 1 && arabic.startsWith(QuranData.BASMALA))
            arabic = arabic.removePrefix(QuranData.BASMALA).trim()
        return Ayah(ref, arabic, en.getString("text").trim(), surah.getString("englishName"))
    }

    data class Ayah(val ref: String, val arabic: String, val english: String, val surah: String) {
        val label: String get() = "$surah $ref"
    }
}
