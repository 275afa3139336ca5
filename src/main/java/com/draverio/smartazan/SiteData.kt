/*
 * Loads a named JSON document, trying the network first, then the last cached copy, then the asset
 * in the APK.
 */
package com.draverio.smartazan

import android.content.Context
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a small site-hosted JSON at runtime, cached when it carries a known key. */
object SiteData {
    /** The copy shipped inside the APK. Used when the network AND the cache both miss. */
    fun bundled(ctx: Context, name: String): JSONObject? = runCatching {
        ctx.assets.open(name).bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    /**
     * The work runs on the IO dispatcher, so callers may await it from the main thread.
     */
    suspend fun load(ctx: Context, name: String, mustHave: String): JSONObject? = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences("site_data", Context.MODE_PRIVATE)
        try {
            val body = PrayerTimes.httpGet("https://data.example/azan/$name", 8000)
            val obj = JSONObject(body)
            // The body is cached only when it contains mustHave, but it is returned either way, so
            // a reply without that key is used once and never replaces the cache.
            if (obj.has(mustHave)) prefs.edit().putString(name, body).apply()
            obj
        } catch (_: Exception) {
            // Network or parse failure: last good cache, else the bundled copy.
            prefs.getString(name, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: bundled(ctx, name)
        }
    }
}
