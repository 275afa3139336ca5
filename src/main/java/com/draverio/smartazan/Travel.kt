/*
 * Keeps travel state in the private "travel" preferences: a follow flag, a home city as a JSON
 * object and up to ten recent cities as a JSON array. check is the usual entry point. When the
 * feature is unlocked and following is on, it reads the device position and, after a move of more
 * than 25 km, hands a new City to useCity. useCity writes it into AppSettings as the prayer
 * location, reschedules, bumps changed and recomputes notice. The notice compares home with the
 * saved prayer location, not with the device position.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Travel (musafir — Pro).
 *
 * Keeps a home location and a list of recently used cities, optionally follows
 * the device location, and shows a reference notice about shortening prayers
 * while the prayer location is far from home.
 */
object Travel {

    /**
     * The recent list matches cities by name alone, so two places with the same name replace each
     * other.
     */
    data class City(val name: String, val lat: Double, val lon: Double)

    /** Bumps whenever the city changes so the UI can re-render. */
    val changed: MutableIntState = mutableIntStateOf(0)

    /** Non-null while the person appears to be meaningfully away from home. */
    val notice: MutableState<String?> = mutableStateOf<String?>(null)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("travel", Context.MODE_PRIVATE)

    // ── current city ──
    fun follow(ctx: Context) = prefs(ctx).getBoolean("follow", false)
    fun setFollow(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("follow", on).apply()

    fun home(ctx: Context): City? =
        prefs(ctx).getString("home", null)?.let {
            /**
             * Malformed JSON or a missing key gives null instead of throwing, so a corrupt home
             * reads the same as no home.
             */
            runCatching { JSONObject(it).let { o -> City(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")) } }
                .getOrNull()
        }

    fun setHome(ctx: Context, c: City) = prefs(ctx).edit()
        .putString("home", JSONObject().put("name", c.name).put("lat", c.lat).put("lon", c.lon).toString())
        .apply()

    /** Recently used cities, most recent last (max 10). */
    fun cities(ctx: Context): List<City> = runCatching {
        // A missing key falls back to an empty array, and any parse failure empties the whole
        // list.
        val a = JSONArray(prefs(ctx).getString("cities", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o -> City(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")) } }
    }.getOrDefault(emptyList())

    fun saveCity(ctx: Context, c: City) {
        // Moves an existing entry with the same name to the end. For example, [A, B, C] plus B
        // gives [A, C, B], and an eleventh distinct city drops the oldest.
        val list = (cities(ctx).filter { it.name != c.name } + c).takeLast(10)
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("lat", it.lat).put("lon", it.lon)) }
        prefs(ctx).edit().putString("cities", a.toString()).apply()
    }

    fun removeCity(ctx: Context, c: City) {
        // Drops every entry with that name; if none matches, the same list is written back.
        val list = cities(ctx).filter { it.name != c.name }
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("lat", it.lat).put("lon", it.lon)) }
        prefs(ctx).edit().putString("cities", a.toString()).apply()
    }

    /** Set this city as the prayer location and reschedule. */
    suspend fun useCity(ctx: Context, c: City) = withContext(Dispatchers.IO) {
        val s = AppSettings.load(ctx)
        AppSettings.save(ctx, s.copy(address = c.name, latitude = c.lat, longitude = c.lon))
        // A scheduling failure is swallowed so the counter and notice still update.
        runCatching { Scheduler.scheduleNext(ctx) }
        changed.intValue++
        updateNotice(ctx)
    }

    /**
     * When following is on, switches to the device's city once it is more than
     * 25 km from the saved prayer location; always refreshes the notice.
     */
    suspend fun check(ctx: Context) {
        // A locked feature clears the notice and does nothing else, not even reading preferences.
        if (!Paid.unlocked(ctx)) {
            notice.value = null; return
        }
        if (!follow(ctx)) { updateNotice(ctx); return }
        // A failed location lookup is treated like having no location.
        val loc: Location? = runCatching { deviceLocation(ctx) }.getOrNull()
        val s = AppSettings.load(ctx)
        if (loc == null || s.latitude == null || s.longitude == null) { updateNotice(ctx); return }
        val anchorLat = s.latitude; val anchorLon = s.longitude
        val here = Mosques.distanceKm(anchorLat, anchorLon, loc.latitude, loc.longitude)
        // The condition is negated so a NaN distance also stops here. A move of 30 km continues;
        // one of 20 km only refreshes the notice.
        if (!(here > 25)) { updateNotice(ctx); return }

        // A failed or null reverse lookup falls back to a fixed label.
        val name = runCatching { placeName(ctx, loc.latitude, loc.longitude) }
            .getOrNull() ?: "Current location"
        // First time: treat the saved prayer location as home so we can measure travel distance.
        if (home(ctx) == null) setHome(ctx, City(s.address?.takeIf { it.isNotBlank() } ?: "Home", anchorLat, anchorLon))
        useCity(ctx, City(name, loc.latitude, loc.longitude)) // also calls updateNotice
        updateNotice(ctx)
    }

    /** Surface (or clear) the reference notice based on how far from home we are. */
    private fun updateNotice(ctx: Context) {
        val h = home(ctx)
        val s = AppSettings.load(ctx)
        notice.value = if (h == null || s.latitude == null || s.longitude == null) null
        else {
            val here = Mosques.distanceKm(h.lat, h.lon, s.latitude, s.longitude)
            // Home to prayer location of 120.6 km shows "about 120 km", because toInt truncates;
            // 79.9 km clears the notice.
            if (here >= 80)
                "You're about ${here.toInt()} km from home. While travelling, the four-rak'ah prayers (Dhuhr, Asr, Isha) may be shortened to two, and many scholars allow combining Dhuhr with Asr and Maghrib with Isha. Rules on distance and how long a stay counts as travel differ between madhabs – follow your scholars."
            else null
        }
    }
}

/*
 * Renders travel mode in two places: a banner that shows the current travel notice, and a settings
 * section for following the user's location, setting a home and managing saved cities.
 * TravelSettings sends each action to Travel with the context and then rereads storage instead of
 * keeping its own copies. Actions that switch the active location (check, useCity) run in a
 * coroutine and then call after(), which reloads AppSettings, passes it to onSaved and bumps tick.
 * Edits to home or the city list only bump tick, which makes the composition reread home and
 * cities.
 */

// Banner shown while travel mode has a notice; hidden otherwise.
@Composable
fun TravelBanner(modifier: Modifier = Modifier) {
    // A null notice returns before anything is emitted, so the banner takes up no space at all.
    val text = Travel.notice.value ?: return
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(goldSoft)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.pin, null, Modifier.size(18.dp), tint = navyDeep)
            Text(
                "  Travelling \u2013 safe journey",
                color = navyDeep,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Text(
            text,
            modifier = Modifier.padding(top = 4.dp),
            color = navy,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}

@Composable
fun TravelSettings(saved: AppSettings, onSaved: (AppSettings) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is seeded once from Travel.follow when the composable enters composition; later changes
    // made elsewhere are not picked up here.
    var follow by remember { mutableStateOf(Travel.follow(ctx)) }
    var tick by remember { mutableIntStateOf(0) }
    var msg by remember { mutableStateOf("") }
    // Read so that bumping tick recomposes and reloads home and cities.
    tick

    // Hands the freshly stored settings back and refreshes the screen.
    fun after() {
        // Settings are reloaded from storage because the Travel calls before this write them
        // directly, and onSaved should get what was actually stored.
        onSaved(AppSettings.load(ctx))
        tick++
    }

    ToggleRow("\u2708\ufe0f Prayer times follow me", follow) {
        follow = it
        Travel.setFollow(ctx, it)
        // Only switching on runs an immediate check and reload; switching off just stores the
        // flag.
        if (it) {
            // The scope belongs to this composition, so leaving the screen mid-call cancels the
            // coroutine and after() may never run.
            scope.launch {
                Travel.check(ctx)
                after()
            }
        }
    }
    Text(
        "When you open the app more than 25 km from your saved location, prayer times, Adhan and reminders move to where you are.",
        color = muted,
        fontSize = 13.sp
    )

    // This is reread on every composition, so the tick bump after setting home shows the new name
    // straight away.
    val home = Travel.home(ctx)
    Text(
        "Home: " + (home?.name ?: "not set"),
        modifier = Modifier.padding(top = 10.dp),
        color = navy,
        fontWeight = FontWeight.SemiBold
    )
    Row(Modifier.padding(top = 4.dp)) {
        Text(
            "Set current location as home",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(goldSoft)
                .clickable {
                    val s = AppSettings.load(ctx)
                    // With no stored coordinates the click does nothing and shows no message; a
                    // blank address falls back to the name "Home".
                    if (s.latitude != null && s.longitude != null) {
                        Travel.setHome(ctx, Travel.City(s.address.ifBlank { "Home" }, s.latitude, s.longitude))
                        tick++
                    }
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            color = navyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // Go home uses the home read during this composition, the same one named in the label
        // above it.
        if (home != null) {
            Text(
                "Go home",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(goldSoft)
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, home)
                            after()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = navyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text(
        "Saved cities",
        modifier = Modifier.padding(top = 12.dp),
        color = navy,
        fontWeight = FontWeight.SemiBold
    )
    // The list is fetched again on each recomposition, so saving or removing a city shows up after
    // the following tick bump.
    for (c in Travel.cities(ctx)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the name does exactly what the Use button beside it does.
            Text(
                c.name,
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, c)
                            after()
                            // The message is set only after useCity and the reload finish, so it
                            // appears once the switch is done, and it stays until another city is
                            // used.
                            msg = "Prayer times now for " + c.name
                        }
                    }
                    .padding(vertical = 6.dp),
                color = navy
            )
            Text(
                "Use",
                modifier = Modifier
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, c)
                            after()
                            msg = "Prayer times now for " + c.name
                        }
                    }
                    .padding(6.dp),
                color = emerald,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Remove",
                modifier = Modifier
                    .clickable {
                        // Removal runs at once without a coroutine and does not call onSaved; the
                        // tick bump alone redraws the list.
                        Travel.removeCity(ctx, c)
                        tick++
                    }
                    .padding(6.dp),
                color = orange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text(
        "\uff0b Save the current location as a city",
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable {
                val s = AppSettings.load(ctx)
                if (s.latitude != null && s.longitude != null) {
                    // An empty address is stored as "Saved place", so several unnamed places can
                    // end up with the same label.
                    Travel.saveCity(ctx, Travel.City(s.address.ifBlank { "Saved place" }, s.latitude, s.longitude))
                    tick++
                }
            }
            .padding(vertical = 6.dp),
        color = navyDeep,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    // msg starts empty, so this line appears only after a city has been used from the list.
    if (msg.isNotBlank()) {
        Text(msg, color = emerald, fontSize = 12.sp)
    }
}
