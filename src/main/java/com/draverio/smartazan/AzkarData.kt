/*
 * Loads the azkar catalogue and keeps per-day counts. load tries the network first and caches the
 * response only when it has a categories key. It then falls back to the cached text and finally to
 * the asset copy. progress and save share a separate preferences file that stamps the counts with
 * today's date, so a read on a later day starts empty.
 */
package com.draverio.smartazan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.LocalDate

/**
 * The shared azkar catalogue, fetched from /azan/azkar.json. A copy ships in
 * assets for offline use, and a successful fetch is cached.
 */
object AzkarData {

    private const val URL = "https://smartazan.example/azan/azkar.json"

    fun bundled(ctx: Context): JSONObject =
        JSONObject(ctx.assets.open("azkar.json").bufferedReader().use { it.readText() })

    suspend fun load(ctx: Context): JSONObject = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("smart_azan", Context.MODE_PRIVATE)
        try {
            val text = PrayerTimes.httpGet(URL, 8000)
            val json = JSONObject(text)
            if (json.has("categories")) prefs.edit().putString("azkar", text).apply()
            json
        } catch (e: Exception) {
            // runCatching skips a corrupt cached string, so the asset copy is used instead.
            prefs.getString("azkar", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: bundled(ctx)
        }
    }

    // ---- progress persisted for today ----

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("azkar_progress", Context.MODE_PRIVATE)

    fun progress(ctx: Context): Map<String, Int> {
        val p = prefs(ctx)
        // A missing or older date means a new day: the stored counts are ignored but not cleared.
        if (p.getString("date", "") != LocalDate.now().toString()) return mutableMapOf()
        val o = runCatching { JSONObject(p.getString("data", "{}")!!) }.getOrDefault(JSONObject())
        return o.keys().asSequence().associateWith { o.getInt(it) }.toMutableMap()
    }

    fun save(ctx: Context, m: Map<String, Int>) {
        prefs(ctx).edit()
            .putString("date", LocalDate.now().toString())
            .putString("data", JSONObject(m).toString())
            .apply()
    }
}
