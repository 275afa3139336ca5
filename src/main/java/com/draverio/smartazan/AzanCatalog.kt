/*
 * Builds the list of selectable adhan recordings, with online entries ahead of the bundled ones
 * and duplicates removed by file name. refresh fetches and parses the online list off the main
 * thread and stores it in shared preferences under "catalog". On any failure it falls back to
 * cached, which reads that stored copy. Both paths end in merge, so the bundled entries are always
 * present. rawResource and url then turn a chosen file name into a local resource id or a download
 * address.
 */
package com.draverio.smartazan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The list of adhan recordings. The bundled MP3s always work offline; the online
 * catalog at /azan/azans.json (`{ "azans": [{file,label}, ...] }`) is merged in
 * when it can be fetched.
 */
object AzanCatalog {

    /**
     * Both url and refresh append to this, so it must end with a slash.
     */
    const val BASE_URL = "https://smartazan.example/azan/"

    /** Adhan/imam audio bundled into res/raw. */
    val BUILT_IN = listOf(
        Azan("Azan.mp3", "Adhan (standard)"),
        Azan("Fajr.mp3", "Fajr Adhan"),
        Azan("Makkah.mp3", "Makkah – Masjid al-Haram"),
        Azan("Madinah.mp3", "Madinah – Masjid an-Nabawi"),
        Azan("Al-Quds.mp3", "Al-Quds – Masjid al-Aqsa"),
        Azan("Quba-Mosque-AbdelMajeed-Al-Sareehi.mp3", "Quba Mosque – AbdelMajeed Al-Sareehi"),
        Azan("Mishary-Alafasy.mp3", "Mishary Rashid Alafasy"),
    )

    /** res/raw id for a bundled platform azan, or null when not bundled. */
    fun rawResource(file: String): Int? = when (file) {
        "Azan.mp3" -> R.raw.azan
        "Fajr.mp3" -> R.raw.fajr
        "Makkah.mp3" -> R.raw.makkah
        "Madinah.mp3" -> R.raw.madinah
        "Al-Quds.mp3" -> R.raw.al_quds
        "Quba-Mosque-AbdelMajeed-Al-Sareehi.mp3" -> R.raw.quba
        "Mishary-Alafasy.mp3" -> R.raw.mishary
        else -> null
    }

    /** Absolute URL for a platform azan; the filename is URL-encoded with spaces as %20. */
    fun url(file: String): String = BASE_URL + URLEncoder.encode(file, "UTF-8").replace("+", "%20")

    /** Human label for a stored file, falling back to the filename for legacy selections. */
    fun label(list: List<Azan>, file: String): String = list.firstOrNull { it.file == file }?.label ?: file

    /** Synchronous list for the settings UI: cached online catalog merged with the built-ins. */
    fun cached(ctx: Context): List<Azan> {
        // With nothing stored yet, raw is null and the result is just BUILT_IN in its declared
        // order.
        val raw = ctx.getSharedPreferences("smart_azan", Context.MODE_PRIVATE).getString("catalog", null)
        return merge(raw?.let { parse(it) }.orEmpty())
    }

    /** Fetches the live catalog, caching it. Offline → cached/built-ins. */
    suspend fun refresh(ctx: Context): List<Azan> = withContext(Dispatchers.IO) {
        try {
            // Any failure here, from the request or the JSON parsing, lands in the catch and
            // returns the cached list, leaving the stored copy untouched.
            val body = PrayerTimes.httpGet(BASE_URL + "azans.json", 8000)
            val online = parse(JSONObject(body).getJSONArray("azans").toString())
            ctx.getSharedPreferences("smart_azan", Context.MODE_PRIVATE).edit()
                .putString(
                    "catalog",
                    JSONArray().apply {
                        // Only entries that passed parse are written back, so the cache never
                        // holds malformed items.
                        online.forEach { put(JSONObject().put("file", it.file).put("label", it.label)) }
                    }.toString(),
                ).apply()
            // merge keeps the first entry per file, so an online item for Azan.mp3 replaces the
            // bundled label.
            merge(online)
        } catch (e: Exception) {
            cached(ctx)
        }
    }

    /** Parses a JSON array of {file,label}, skipping malformed or missing-field entries. */
    internal fun parse(json: String): List<Azan> {
        val a = JSONArray(json)
        return (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            val file = o.optString("file")
            val label = o.optString("label")
            // An entry such as {"file":"x.mp3"} with no label is dropped instead of failing the
            // whole list.
            if (file.isBlank() || label.isBlank()) null else Azan(file, label)
        }
    }

    /** Online entries first, then any bundled entries whose file is not already present. */
    internal fun merge(online: List<Azan>): List<Azan> = (online + BUILT_IN).distinctBy { it.file }
}
