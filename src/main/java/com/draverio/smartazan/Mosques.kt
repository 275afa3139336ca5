/*
 * Finds mosques near a position by racing a backend service against direct queries to public
 * Overpass mirrors of OpenStreetMap data, and keeps whichever first returns a non-empty list.
 * search runs both branches on the IO dispatcher through firstNonEmpty. direct uses firstNonEmpty
 * again to race the mirrors via get, and parse then turns the Overpass JSON into Mosque values.
 * Each successful direct answer is stored raw in SharedPreferences under a rounded area key, and
 * cached reads it back when nothing answers in time. distanceKm and bearing give each mosque's
 * distance and direction from the caller, and lists are sorted nearest first.
 */
package com.draverio.smartazan

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object Mosques {

    /**
     * Overpass mirrors raced by direct. All are started at once, so their order sets no priority.
     */
    private val SERVERS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.private.coffee/api/interpreter",
        "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter",
    )

    /**
     * Nearby mosques: the backend and the open data (Overpass, direct) are raced and the first
     * non-empty result wins. If neither yields one in time, this phone's saved result for the
     * area is used; with nothing saved either, this throws.
     */
    suspend fun search(ctx: Context, lat: Double, lon: Double, radiusKm: Int, forFences: Boolean = false): MosqueResult =
        withContext(Dispatchers.IO) {
            // The backend result keeps the source it reports, while the direct list is always
            // labelled osm. Tasks that lose keep running, so a direct query that finishes after
            // the backend has won still saves its answer to the cache. If both lists are empty or
            // both fail, the race ends early with null and the saved area result is tried.
            firstNonEmpty(listOf<suspend () -> MosqueResult>(
                { server(lat, lon, radiusKm, "fences", null) },
                { MosqueResult("osm", direct(ctx, lat, lon, radiusKm)) },
            ), 30_000) { it.list.isNotEmpty() }
                ?: cached(ctx, lat, lon, radiusKm)?.let { MosqueResult("osm", it) }
                ?: throw IllegalStateException("The mosque map service is busy right now. Try again in a minute, or tap “Open in Google Maps”.")
        }

    private const val SRV =
        "https://mosque-api.example/api/deen360/mosques"

    /** Race several tasks; NULL when none yields a usable result within [timeoutMs]. */
    internal suspend fun <T> firstNonEmpty(
        tasks: List<suspend () -> T>,
        timeoutMs: Long,
        ok: (T) -> Boolean,
    ): T? {
        // Completes only once. Later complete calls from slower tasks are ignored, so the first
        // acceptable result is the one returned.
        val done = CompletableDeferred<T?>()
        // Counts the tasks still running. Each task decrements it whether it failed, was rejected
        // by ok or succeeded, so when all finish without a winner the race returns null at once
        // instead of waiting out the timeout. With an empty task list nothing completes done, and
        // the call waits the full timeout.
        val left = AtomicInteger(tasks.size)
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        tasks.forEach { task -> scope.launch {
            // Exceptions from a task, such as HTTP errors or MembersOnlyException, are swallowed
            // here and count as no result.
            runCatching { task() }.getOrNull()?.let { if (ok(it)) done.complete(it) }
            if (left.decrementAndGet() == 0) done.complete(null)
        }}
        return withTimeoutOrNull(timeoutMs) { done.await() }
    }

    /** GET an Overpass server — JSON body, or an exception. */
    private fun get(server: String, query: String): String {
        val c = (URL("$server?data=" + URLEncoder.encode(query, "UTF-8"))
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            // The connect and read timeouts stay under the 25 second race in direct, so a stalled
            // mirror fails on its own.
            readTimeout = 22_000
            setRequestProperty("User-Agent", "Deen360/1.10 (mosque-api.example)")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any non-200 status throws, which the race treats as a failed mirror. disconnect runs
            // either way.
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * The backend's mosque list for the area. A 402 answer throws [MembersOnlyException];
     * the member token, when given, is sent along as a header.
     */
    private fun server(lat: Double, lon: Double, radiusKm: Int, purpose: String, token: String?): MosqueResult {
        // Coordinates rounded to two decimals.
        val qLat = Math.round(lat * 100) / 100.0
        // For example, 21.4225 becomes Math.round(2142.25) = 2142, then 21.42. Distances below
        // still use the unrounded lat and lon.
        val qLon = Math.round(lon * 100) / 100.0
        val c = (URL("$SRV?lat=$qLat&lng=$qLon&radius=$radiusKm&v=2&purpose=$purpose").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 28_000
            if (token != null) setRequestProperty("X-Deen360-Member", token)
        }
        try {
            // 402 is checked before the general status test, so members-only answers get their own
            // exception type.
            if (c.responseCode == 402) throw MembersOnlyException()
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val arr = o.getJSONArray("mosques")
            val source = o.optString("source", "osm")
            val out = (0 until arr.length()).map {
                val m = arr.getJSONObject(it)
                val la = m.getDouble("lat"); val lo = m.getDouble("lng")
                // phone and website drop blank values and the literal text null. rating and
                // openNow become null when the JSON value is null, while a missing ratings count
                // reads as 0.
                Mosque(
                    m.optString("name", "Mosque"), la, lo,
                    distanceKm(lat, lon, la, lo), bearing(lat, lon, la, lo),
                    m.optString("address"),
                    m.optString("phone").takeIf { s -> s.isNotBlank() && s != "null" },
                    m.optString("website").takeIf { s -> s.isNotBlank() && s != "null" },
                    if (m.isNull("rating")) null else m.getDouble("rating"),
                    m.optInt("ratings"),
                    if (m.isNull("openNow")) null else m.getBoolean("openNow"),
                    m.optString("mapsUri").takeIf { s -> s.isNotBlank() },
                )
            }.sortedBy { it.km }
            return MosqueResult(source, out)
        } finally { c.disconnect() }
    }

    /**
     * Keeps two decimals of each coordinate plus the radius, formatted with Locale.US so the
     * separator is always a dot: 21.4225, 39.8262, 5 gives 21.42,39.83,5. Positions that round
     * alike therefore share one cache entry.
     */
    private fun cacheKey(lat: Double, lon: Double, radiusKm: Int) =
        String.format(Locale.US, "%.2f,%.2f,%d", lat, lon, radiusKm)

    /**
     * Direct to the open data, racing several Overpass servers and taking the first that
     * answers with places — all mirrors carry the same OSM data. The raw JSON of that answer
     * is saved for the area.
     */
    private suspend fun direct(ctx: Context, lat: Double, lon: Double, radiusKm: Int): List<Mosque> {
        // Overpass around takes metres, so 5 km becomes 5000. out center gives ways and relations
        // a center point, and at most 150 elements come back.
        val r = radiusKm * 1000
        val q = "[out:json][timeout:20];" +
            "nwr[\"amenity\"=\"place_of_worship\"][\"religion\"=\"muslim\"]" +
            "(around:$r,$lat,$lon);out center tags 150;"
        // A mirror answering with no elements does not count as an answer.
        val text = firstNonEmpty(SERVERS.map { s -> suspend { get(s, q) } }, 25_000) { body ->
            (JSONObject(body).optJSONArray("elements")?.length() ?: 0) > 0
        } ?: throw IllegalStateException("Overpass busy")
        // Only a body with at least one element reaches this write, so a saved entry is never an
        // empty answer.
        ctx.getSharedPreferences("mosques", Context.MODE_PRIVATE).edit()
            .putString(cacheKey(lat, lon, radiusKm), text).apply()
        return parse(JSONObject(text), lat, lon)
    }

    /** This phone's last saved Overpass result for the area, or null when there is none. */
    private fun cached(ctx: Context, lat: Double, lon: Double, radiusKm: Int): List<Mosque>? {
        val text = ctx.getSharedPreferences("mosques", Context.MODE_PRIVATE)
            .getString(cacheKey(lat, lon, radiusKm), null)
        // Distances and bearings are recomputed from the current position, not from the position
        // at the time the answer was saved.
        return text?.let { parse(JSONObject(it), lat, lon) }
    }

    private fun parse(o: JSONObject, lat: Double, lon: Double): List<Mosque> {
        val els = o.getJSONArray("elements")
        val seen = HashSet<String>()
        val out = ArrayList<Mosque>()
        for (i in 0 until els.length()) {
            val e = els.getJSONObject(i); val t = e.optJSONObject("tags") ?: JSONObject()
            // Nodes carry lat and lon directly, ways and relations use center, and an element with
            // neither is skipped.
            val la = if (e.has("lat")) e.getDouble("lat") else (e.optJSONObject("center") ?: continue).optDouble("lat")
            val lo = if (e.has("lon")) e.getDouble("lon") else (e.optJSONObject("center") ?: continue).optDouble("lon")
            val name = t.optString("name:en").ifBlank { t.optString("name") }.ifBlank { "Masjid" }
            val addr = listOf(t.optString("addr:housenumber"), t.optString("addr:street"))
                .filter { it.isNotBlank() }.joinToString(" ")
            val address = listOf(addr, t.optString("addr:city")).filter { it.isNotBlank() }.joinToString(", ")
            // Duplicates are dropped by lowercased name plus coordinates at three decimals, so two
            // entries with the same name whose positions round alike are kept once: Masjid Noor at
            // 21.42251, 39.82619 keys as masjid noor21.42339.826.
            if (seen.add(name.lowercase() + "%.3f%.3f".format(la, lo)))
                out.add(Mosque(name, la, lo, distanceKm(lat, lon, la, lo), bearing(lat, lon, la, lo),
                    address, t.optString("phone").ifBlank { t.optString("contact:phone") }.ifBlank { null },
                    t.optString("website").ifBlank { t.optString("contact:website") }.ifBlank { null }))
        }
        return out.sortedBy { it.km }
    }

    /** Haversine distance in km. */
    fun distanceKm(a1: Double, o1: Double, a2: Double, o2: Double): Double {
        val r = 6371.0; val dA = Math.toRadians(a2 - a1); val dO = Math.toRadians(o2 - o1)
        val s = Math.sin(dA / 2) * Math.sin(dA / 2) +
            Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) *
            Math.sin(dO / 2) * Math.sin(dO / 2)
        // r is the Earth's mean radius in km. One degree of latitude gives s ≈ 7.615e-5 and a
        // result of about 111.19 km.
        return 2 * r * Math.atan2(Math.sqrt(s), Math.sqrt(1 - s))
    }

    /** Bearing in degrees (0..360). */
    fun bearing(a1: Double, o1: Double, a2: Double, o2: Double): Double {
        val p1 = Math.toRadians(a1); val p2 = Math.toRadians(a2); val dl = Math.toRadians(o2 - o1)
        val y = Math.sin(dl) * Math.cos(p2)
        val x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)
        // atan2 returns -180..180 degrees measured clockwise from north. Adding 360 and taking the
        // remainder maps, for example, -90 (due west) to 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }
}
