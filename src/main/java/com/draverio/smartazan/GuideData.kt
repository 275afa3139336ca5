/*
 * Fetching happens on the IO dispatcher inside the suspend load, so callers await it from a
 * coroutine; bundled reads the asset synchronously and is also the last fallback.
 */
package com.draverio.smartazan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Loads the prayer-guide JSON: fetched live (and cached when it looks valid); on failure falls back
 *  to the last cached copy, then to the bundled asset. */
object GuideData {
    private const val URL = "https://guide-host.example/azan/prayer-guide.json"

    fun bundled(ctx: Context): JSONObject =
        JSONObject(ctx.assets.open("prayer-guide.json").bufferedReader().use { it.readText() })

    suspend fun load(ctx: Context): JSONObject = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("smart_azan", Context.MODE_PRIVATE)
        try {
            val text = PrayerTimes.httpGet(URL, 8000)
            val obj = JSONObject(text)
            // Only a body containing "madhabs" is cached; other valid JSON is still returned but
            // never stored.
            if (obj.has("madhabs")) prefs.edit().putString("guide", text).apply()
            obj
        } catch (e: Exception) {
            // A corrupt cached string becomes null through runCatching, so the asset is used
            // instead.
            prefs.getString("guide", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: bundled(ctx)
        }
    }
}
