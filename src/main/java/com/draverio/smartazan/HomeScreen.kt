/*
 * The Home page: the prayer whose time it is and the next one with its countdown, a place prompt
 * while no location is set, the silence and travel banners, the status chips, the tracker bar, the
 * feature cards, a tip and the feature grid. The day's times come from PrayerTimes for the saved
 * settings; a place chosen here is handed to onSaved.
 */
package com.draverio.smartazan

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The day's times load in an effect keyed on the settings and the date, and now advances every 30
 * seconds, which drives the countdown and, at midnight, the reload for the new day.
 */
@Composable
fun HomeScreen(saved: AppSettings, onSaved: (AppSettings) -> Unit, open: (Int) -> Unit) {
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    var tomorrowFajr by remember { mutableStateOf<ZonedDateTime?>(null) }
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    // Keyed on the date of now, so the first 30-second tick after midnight loads the new day;
    // without a location it stops here and info stays null, so the card asks for a place.
    LaunchedEffect(saved, now.toLocalDate()) {
        if (!saved.hasLocation) return@LaunchedEffect
        // Any failure is swallowed: whatever was not yet assigned keeps its previous value, null
        // on the first load, so the card falls back to the location prompt.
        runCatching {
            info = PrayerTimes.dayInfo(ctx, saved, LocalDate.now())
            // Tomorrow's Fajr is fetched so that after the day's last prayer there is still a next
            // one to count down to.
            tomorrowFajr = PrayerTimes.forDay(ctx, saved, LocalDate.now().plusDays(1))["Fajr"]
        }
    }
    // The loop ends when the page leaves composition; the countdown can lag the clock by up to 30
    // seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = ZonedDateTime.now()
        }
    }
    // Null outside Ramadan; FeatureCards then gets an empty string.
    val ramadan = info?.takeIf { it.isRamadan }?.let { "Ramadan · day ${it.hijriDay}" }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val times = info?.times
        // pn stays null until the times load, or when prayerNow finds no current or next prayer.
        val pn = times?.let { prayerNow(it, tomorrowFajr, now) }
        NowCard(pn, info?.hijriText, saved.address, now)
        if (!saved.hasLocation) PlacePrompt(saved, onSaved)
        SilencedBanner(Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        TravelBanner(Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        HomeStatusChips(ramadan, open, Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        HomeScreenHeaderContent(open, ctx)
        FeatureCards(ramadan.orEmpty(), open)
        TipCard(open, Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        OrnamentDivider(Modifier.padding(vertical = 6.dp))
        HomeScreenContent(open)
    }
}

// The prayer whose time has come and the next one; before Fajr the current one is last night's Isha.
internal fun prayerNow(times: Map<String, ZonedDateTime>, tomorrowFajr: ZonedDateTime?, now: ZonedDateTime): PrayerNow? {
    // Kept in PRAYERS order, skipping any name missing from times.
    val day = PRAYERS.mapNotNull { p -> times[p]?.let { p to it } }
    // A prayer whose time is exactly now already counts as current. Before the day's first time,
    // the last entry is reused with its time moved back a day rather than computed for yesterday:
    // at 04:00 with a last time of 20:30, the current one is at 20:30 the day before.
    val cur = day.lastOrNull { !it.second.isAfter(now) } ?: day.lastOrNull()?.let { it.first to it.second.minusDays(1) } ?: return null
    // After the day's last time the next is tomorrow's Fajr; with that missing the whole result is
    // null. E.g. 22:00 after a 20:30 last prayer gives Fajr the next morning.
    val next = day.firstOrNull { it.second.isAfter(now) } ?: tomorrowFajr?.let { "Fajr" to it } ?: return null
    return PrayerNow(cur.first, cur.second, next.first, next.second)
}

@Composable
private fun NowCard(pn: PrayerNow?, hijri: String?, address: String, now: ZonedDateTime) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
        .clip(ArchShape()).background(Brush.verticalGradient(listOf(navyMid, navyDeep)))
        .goldShimmer(rememberShimmerPhase())) {
        Twinkles(Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 34.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            if (pn == null) {
                Text("Set your location to see prayer times", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("Now · ${prayerLabel(pn.current)}  ${prayerArabic(pn.current).orEmpty()}", color = goldSoft, fontSize = 13.sp)
                // The label is asked with the date the next prayer falls on, which is tomorrow
                // when it is the morning's Fajr.
                Text("${prayerLabel(pn.next, pn.nextAt.toLocalDate())} ${pn.nextAt.format(TIME)}", color = Color.White,
                    fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 4.dp))
                Text("in ${countdown(now, pn.nextAt)}", color = gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            OrnamentDivider(Modifier.padding(vertical = 8.dp))
            // Hijri text and address each drop out when missing or blank; with neither, the line
            // is empty.
            Text(listOfNotNull(hijri, address.ifBlank { null }).joinToString(" · "),
                color = Color.White.copy(alpha = 0.8f), fontSize = 12.5.sp)
        }
    }
}

// "Home › Use my location, or type your city": the settings' place picker, saved from here.
@Composable
private fun PlacePrompt(saved: AppSettings, onSaved: (AppSettings) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on saved, so a new saved value throws away unsaved edits in the picker.
    val state = remember(saved) { mutableStateOf(saved) }
    // today, next and message are holders SettingsLocationContent works with; this prompt itself
    // reads only message.
    val today = remember { mutableStateOf<Map<String, ZonedDateTime>>(emptyMap()) }
    val next = remember { mutableStateOf<Scheduler.Next?>(null) }
    val message = remember { mutableStateOf("") }
    // On grant, the device location is fetched and saved at once through onSaved, keeping the
    // other picker edits, without waiting for Save; a null location or a refusal only leaves a
    // message.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch {
            val loc = deviceLocation(ctx)
            if (loc == null) message.value = "Couldn't get your location – type your city instead."
            else onSaved(state.value.copy(latitude = loc.latitude, longitude = loc.longitude))
        } else message.value = "Location permission denied – type your city instead."
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
        Text("Where are you?", color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        SettingsLocationContent(state, scope, ctx, locationLauncher, today, next, message).Content()
        if (message.value.isNotBlank()) Text(message.value, color = orange, fontSize = 13.sp)
        // Save stays disabled until the picker has a latitude.
        Button(onClick = { onSaved(state.value) }, enabled = state.value.latitude != null,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orange)) { Text("Save") }
    }
}
