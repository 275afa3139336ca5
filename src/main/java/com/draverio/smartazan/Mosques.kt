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
import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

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
                { server(lat, lon, radiusKm, if (forFences) "fences" else "search", null) },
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
            // Exceptions from a task or from ok, such as HTTP errors, MembersOnlyException or a
            // body that is not JSON, are swallowed here and count as no result.
            runCatching { task().let { if (ok(it)) done.complete(it) } }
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
        val text = firstNonEmpty<String>(SERVERS.map { s -> suspend { get(s, q) } }, 25_000) { body ->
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

/*
 * Builds the nearby-mosques screen. It keeps a search origin and a radius in Compose state and
 * runs Mosques.search whenever either one changes. The returned list is then sorted on the client
 * before it is shown. The origin starts from the coordinates saved in settings, and the device
 * location replaces it once the location-permission request returns. Alongside the in-app list, a
 * card and some fallback links hand the user to a Google Maps search through open. Small helpers
 * format distances by locale, turn bearings into compass points, and draw the chips, the action
 * pills and a radar canvas.
 */

/**
 * A getter rather than a stored value, so the default locale's country is read again on every
 * access. Any country outside these four gets metric units.
 */
private val UsesMiles get() = setOf("US", "GB", "LR", "MM").contains(Locale.getDefault().country)

/**
 * Miles locales always get one decimal of miles, even for very short distances. Otherwise, under 1
 * km gives whole metres, truncated (0.45 → "450 m"), and longer distances get one decimal of km
 * (2.34 → "2.3 km"). In miles, 2.34 × 0.621371 gives "1.5 mi". String.format uses the default
 * locale, so the decimal separator can be a comma.
 */
internal fun dist(km: Double): String =
    if (UsesMiles) String.format("%.1f mi", km * 0.621371)
    else if (km < 1) "${(km * 1000).toInt()} m" else String.format("%.1f km", km)

/**
 * Adding 22.5 centres each 45° sector on its label, and % 8 folds the top of the circle back to N.
 * For example, 350 → 372.5/45 = 8.27 → 8 % 8 = 0 → N, and 100 → 2.72 → 2 → E. Expects a bearing in
 * degrees from 0 up to 360.
 */
internal fun compass(b: Double): String =
    listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((b + 22.5) / 45).toInt() % 8]

/**
 * Fires an ACTION_VIEW intent for any URI string. The new-task flag lets it start from a
 * non-Activity context. Any exception, such as no app able to handle the URI, is swallowed, so the
 * tap simply does nothing.
 */
internal fun open(ctx: Context, uri: String) = try {
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
} catch (_: Exception) {}

// Mini radar centred on the user; the first mosque in the list is drawn in gold.
@Composable
private fun MosqueRadar(list: List<Mosque>, radiusKm: Int, modifier: Modifier) {
    Canvas(modifier) {
        // The outer radius uses 92% of half the shorter side, so the edge ring keeps a margin
        // inside the canvas.
        val c = Offset(size.width / 2, size.height / 2)
        val r = min(size.width, size.height) / 2 * .92f
        drawCircle(Color(0xFF13234A), r, c)
        // Three range rings at one, two and three thirds of the radius, so the middle ring marks
        // two thirds of radiusKm.
        for (k in 1..3) drawCircle(gold.copy(alpha = .25f), radius = r * k / 3, center = c,
            style = Stroke(width = 1.5f))
        // Vertical and horizontal cross-hairs through the centre, each spanning the full disc.
        drawLine(gold.copy(alpha = .18f), Offset(c.x, c.y - r), Offset(c.x, c.y + r), 1.5f)
        drawLine(gold.copy(alpha = .18f), Offset(c.x - r, c.y), Offset(c.x + r, c.y), 1.5f)
        // Only the first 40 entries are plotted, in list order, so the gold dot is whichever
        // mosque the caller put first. Distance scales linearly with radiusKm and is clamped at
        // the rim: 5 km at radius 10 lands halfway out, and 15 km sits on the edge.
        list.take(40).forEachIndexed { i, m ->
            val rr = (m.km / radiusKm).coerceAtMost(1.0) * r
            // Canvas angle 0 points right and y grows downward, so subtracting 90 turns a compass
            // bearing into screen space. Bearing 0 (north) becomes −90°, straight up, and bearing
            // 90 becomes 0°, to the right.
            val a = Math.toRadians(m.bearing - 90)
            val p = Offset(c.x + (cos(a) * rr).toFloat(), c.y + (sin(a) * rr).toFloat())
            drawCircle(if (i == 0) gold else Color(0xFF34D399), if (i == 0) 9f else 6.5f, p)
            if (i == 0) drawCircle(gold.copy(alpha = .35f), 16f, p)   // halo around the first mosque
        }
        drawCircle(Color.White, 7f, c)   // you
        // The smaller dot drawn over the white one gives the user marker a ring.
        drawCircle(Color(0xFF60A5FA), 4.5f, c)
    }
}

@Composable
fun MosquesScreen(settings: AppSettings) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Always kilometres, even when the chips show miles. 10 matches one of the metric presets.
    var radius by remember { mutableIntStateOf(10) }            // km
    // Holds the last successful search and keeps its value when a later search throws.
    var result by remember { mutableStateOf<MosqueResult?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(MosqueSort.NEAREST) }
    // Starts at the saved location; "Near me" replaces it with the device's.
    var origin by remember {
        // Null unless both latitude and longitude are saved. In that case search reports the
        // settings prompt instead of searching.
        mutableStateOf(
            settings.latitude?.let { lat -> settings.longitude?.let { lon -> lat to lon } }
        )
    }
    // Set once the device location has replaced the origin. It only changes the header subtitle.
    var fromDevice by remember { mutableStateOf(false) }

    // One search around the current origin.
    fun search() {
        // Without an origin the search is skipped and loading is left untouched, so the error text
        // is the only feedback. This already happens on the first composition, when the effect
        // below runs for the first time.
        val o = origin ?: run {
            error = "Set your location in Settings, or tap \u201cUse where I am now\u201d."
            return
        }
        // Error is cleared first so the spinner, and then the new list, show instead of an old
        // message.
        loading = true; error = ""
        // Runs in the screen's remembered scope, so it outlives the LaunchedEffect that called it.
        // Loading is reset after both success and failure.
        scope.launch {
            try { result = Mosques.search(ctx, o.first, o.second, radius) }
            catch (e: Exception) { error = e.message ?: "Search failed" }
            loading = false
        }
    }

    // Search again whenever the radius or origin changes.
    LaunchedEffect(radius, origin) { search() }

    // Moves the origin to the device's current location.
    fun useDevice() = scope.launch {
        // A null location leaves origin unchanged and shows the message. Otherwise the new origin
        // re-keys the LaunchedEffect, which starts a fresh search.
        val loc = deviceLocation(ctx)
        if (loc == null) error = "Couldn't get your current location – check that location is on and allowed for Deen360."
        else { fromDevice = true; origin = loc.latitude to loc.longitude }
    }

    // Whatever the user grants, the callback hands over to useDevice, whose null check covers the
    // case where no location comes back.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        useDevice()
    }

    // Google Maps search at the origin, or "near me" when there is none.
    val gmapsUrl = origin?.let { "https://www.google.com/maps/search/mosque/@${it.first},${it.second},14z" }
        ?: "https://www.google.com/maps/search/mosque+near+me"

    // Each pair holds the radius in km sent to the search and the label shown. Mile labels are
    // rounded: 16 km ≈ 9.9 mi shows as "10 mi", and 3 km ≈ 1.9 mi shows as "2 mi".
    val distances = if (UsesMiles) listOf(3 to "2 mi", 8 to "5 mi", 16 to "10 mi", 40 to "25 mi")
                    else listOf(3 to "3 km", 10 to "10 km", 20 to "20 km", 40 to "40 km")
    // Sort set varies with the source — Google unlocks rating/reviews/open-now.
    val sorts = MosqueSort.entries.filter {
        // Before any result arrives, or for any source other than "google", only nearest and name
        // sorting are offered.
        result?.source == "google" || it == MosqueSort.NEAREST || it == MosqueSort.NAME
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
    ) {
        PageHeader(
            "Nearby Mosques",
            "\u0627\u0644\u0645\u064e\u0633\u064e\u0627\u062c\u0650\u062f \u0627\u0644\u0642\u064e\u0631\u0650\u064a\u0628\u064e\u0629",
            if (fromDevice) "Around where you are now" else "Around ${settings.address.ifBlank { "your saved location" }}",
            AppIcons.mosque,
            true,
        )

        // Primary CTA — open Google Maps for the most complete, up-to-date results.
        GoogleMapsCard { open(ctx, gmapsUrl) }

        // ── In-app nearby list (community data) ───────────────────────────
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = 14.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Nearby list", Modifier.weight(1f), color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(goldSoft)
                    .clickable {
                        // Asks for fine and coarse location together. The outcome arrives in
                        // perm's callback, not here.
                        perm.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ))
                    }.padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("📍 Near me", color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(goldSoft).padding(10.dp)) {
            Text("ⓘ", color = navyDeep, fontWeight = FontWeight.Bold)
            Text("  This list comes from OpenStreetMap, which volunteers keep up to date. It may be missing mosques or have old details – use Google Maps above for the most complete results.", color = navy, fontSize = 12.sp, lineHeight = 16.sp)
        }

        // Radius — preset distances in km or miles depending on the device locale.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Within", color = muted, fontSize = 13.sp)
            // A chip is selected only when radius equals its km value exactly.
            for ((km, label) in distances) Chip(label, radius == km) { radius = km }
        }

        // Sort — ranks the nearby list. Google unlocks quality sorts.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Sort", color = muted, fontSize = 13.sp)
            for (s in sorts) Chip(s.label, sort == s) { sort = s }
        }

        // Null until the first search succeeds, which keeps the count, the empty message and the
        // footer hidden.
        val base = result?.list
        // Apply the chosen sort; "Open now" also drops places not marked open.
        val shownList = base?.let { list ->
            when (sort) {
                // Each branch builds a new list, so result keeps its original order and switching
                // sorts needs no new search.
                MosqueSort.NEAREST -> list.sortedBy { it.km }
                // Missing ratings count as 0.0, and ties fall back to review count, so 4.5 with
                // 200 reviews ranks above 4.5 with 10.
                MosqueSort.RATING  -> list.sortedWith(compareByDescending<Mosque> { it.rating ?: 0.0 }.thenByDescending { it.ratings })
                MosqueSort.REVIEWS -> list.sortedByDescending { it.ratings }
                // openNow must be exactly true. Entries with null or false are dropped before
                // sorting by distance.
                MosqueSort.OPEN    -> list.filter { it.openNow == true }.sortedBy { it.km }
                // Lowercasing makes the name order ignore case.
                MosqueSort.NAME    -> list.sortedBy { it.name.lowercase() }
            }
        }

        if (!shownList.isNullOrEmpty()) {
            // For example, 12 results at radius 10 in a metric locale read "12 mosques within 10.0
            // km". In a miles locale, radius 16 reads "9.9 mi".
            Text(
                "${shownList.size} ${if (sort == MosqueSort.OPEN) "open now" else "mosques"} within ${dist(radius.toDouble())}",
                Modifier.padding(horizontal = 18.dp, vertical = 4.dp), color = muted, fontSize = 13.sp,
            )
        }

        // Loading wins over error, and error wins over the empty message, so only one status shows
        // at a time.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = gold)
            }
        } else if (error.isNotBlank()) {
            Text(error, Modifier.padding(18.dp), color = orange)
        } else if (shownList != null && shownList.isEmpty()) {
            // Reached only when the search returned no rows or the open-now filter removed them
            // all. A null list shows nothing here.
            Column(Modifier.padding(18.dp)) {
                Text(
                    if (sort == MosqueSort.OPEN) "None marked as open right now." else "No mosques found nearby – try a larger distance.",
                    color = muted,
                )
                Text("Search in Google Maps ›",
                    Modifier.padding(top = 6.dp).clickable { open(ctx, gmapsUrl) },
                    color = orange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        if (!loading && !shownList.isNullOrEmpty())
            MosqueRadar(shownList, radius, Modifier.fillMaxWidth().height(180.dp).padding(vertical = 6.dp))
        // Rows are hidden while loading. After a failed search, the previous result's rows still
        // appear below the error.
        if (!loading) shownList?.forEachIndexed { i, m ->
            // Stagger the reveal by row index, capped at 6.
            Reveal(minOf(i, 6)) {
                // A gold border marks index 0 only under nearest sort, where that row has the
                // smallest km.
                Surface(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
                    shape = RoundedCornerShape(16.dp), color = Color.White,
                    border = androidx.compose.foundation.BorderStroke(1.dp, if (i == 0 && sort == MosqueSort.NEAREST) gold else line),
                ) {
                    MosqueDetailContent(m, ctx)()
                }
            }
        }

        // The attribution line follows the source of the current result.
        if (base != null) {
            Text(
                if (result?.source == "google") "Results from Google Maps."
                else "Map data © OpenStreetMap contributors. Missing a mosque? Anyone can add it at openstreetmap.org.",
                Modifier.padding(horizontal = 18.dp, vertical = 8.dp), color = muted, fontSize = 12.5.sp,
            )
        }
    }
}

@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    // Pill shape with 50% corners. A selected chip inverts to a NavyDeep fill with Gold text.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (on) navyDeep else Color.White)
            .border(1.dp, if (on) navyDeep else line, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 11.dp, vertical = 6.dp),
        color = if (on) gold else navy, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun SmallAction(label: String, primary: Boolean = false, onClick: () -> Unit) {
    // Same pill as Chip, but primary uses a Gold fill with NavyDeep text instead of a selection
    // state.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (primary) gold else Color.White)
            .border(1.dp, if (primary) gold else line, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (primary) navyDeep else navy, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

// ── Google Maps entry point (primary source) ──────────────────────────────
@Composable
private fun GoogleMapsCard(onClick: () -> Unit) {
    val blue = Color(0xFF1A73E8)
    // One colour per letter of "Google", indexed by letter position below, so the list must keep
    // six entries.
    val g = listOf(Color(0xFF4285F4), Color(0xFFEA4335), Color(0xFFFBBC05), Color(0xFF4285F4), Color(0xFF34A853), Color(0xFFEA4335))
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        shape = RoundedCornerShape(18.dp), color = Color.White,
        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFDADCE0)),
        shadowElevation = 2.dp,
    ) {
        // The whole card, illustration included, is one click target that calls onClick.
        Column(Modifier.clickable(onClick = onClick)) {
            Box(Modifier.fillMaxWidth().height(86.dp).background(Color(0xFFE8EAED))) {
                // Every shape is placed by fractions of width and height, so the sketch stretches
                // with the card's width at a fixed 86 dp height.
                Canvas(Modifier.matchParentSize()) {
                    val w = size.width; val h = size.height
                    drawRect(Color(0xFFCDEBC5), Offset(w * .62f, 0f), Size(w * .22f, h * .45f))
                    drawRect(Color(0xFFAADAFF), Offset(0f, h * .7f), Size(w * .3f, h * .3f))
                    drawLine(Color.White, Offset(0f, h * .55f), Offset(w, h * .4f), 14f)
                    drawLine(Color.White, Offset(w * .35f, 0f), Offset(w * .45f, h), 10f)
                    drawLine(Color(0xFFFDE293), Offset(w * .75f, 0f), Offset(w * .68f, h), 16f)
                    drawLine(Color.White, Offset(0f, h * .15f), Offset(w * .6f, h * .25f), 8f)
                }
                // Corner percentages run topStart, topEnd, bottomEnd, bottomStart, so only the
                // bottom-start corner stays square. This gives a pin-like marker centred over the
                // sketch.
                Box(
                    Modifier.align(Alignment.Center).padding(bottom = 6.dp)
                        .size(40.dp).clip(RoundedCornerShape(50, 50, 50, 0))
                        .background(Color(0xFFEA4335)),
                    contentAlignment = Alignment.Center,
                ) { Icon(AppIcons.mosque, null, Modifier.size(20.dp), tint = Color.White) }
            }
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Each letter of "Google" gets its own span colour from g, followed by " Maps"
                    // in one separate span.
                    Text(
                        buildAnnotatedString {
                            "Google".forEachIndexed { i, ch -> withStyle(SpanStyle(color = g[i])) { append(ch) } }
                            withStyle(SpanStyle(color = Color(0xFF5F6368))) { append(" Maps") }
                        },
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Text("Find mosques near you – the most complete list, with reviews and directions.",
                        color = Color(0xFF3C4043), fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }
            // The full-width pill looks like a button but has no click handler of its own. Taps on
            // it reach the Column's clickable.
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
                    .clip(RoundedCornerShape(50)).background(blue).padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Open in Google Maps", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Icon(AppIcons.external, null, Modifier.padding(start = 8.dp).size(16.dp), tint = Color.White)
            }
        }
    }
}
