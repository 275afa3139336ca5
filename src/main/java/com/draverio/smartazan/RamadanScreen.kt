/*
 * Shows suhur and iftar times for Ramadan. RamadanScreen loads today's DayInfo and a whole Ramadan
 * timetable from PrayerTimes each time the settings change, along with the day just before and
 * just after that timetable. A separate loop refreshes the clock every 30 seconds. During Ramadan
 * the screen shows RamadanCard with a live countdown from countdown; otherwise it says how many
 * days remain until the start. The timetable lists each day's Fajr and Maghrib times and
 * highlights today, and ExtraDayRow entries frame it. All of this is remembered Compose state, so
 * writes from the effects trigger recomposition.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

private val DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM")

/**
 * Returns whole hours, which can exceed 24, plus zero-padded leftover minutes. Seconds are
 * dropped, so 90 minutes 59 seconds gives "1h 30m" and 40 seconds gives "0h 00m". If the target is
 * already past, it returns an empty string.
 */
fun countdown(from: ZonedDateTime, to: ZonedDateTime): String {
    val d = Duration.between(from, to)
    if (d.isNegative) return ""
    val h = d.toHours()
    val m = d.toMinutes() % 60
    return "${h}h ${"%02d".format(m)}m"
}

/**
 * The extra-day rows and the legend swatch share this colour, so the legend matches the rows it
 * explains.
 */
private val ExtraDayColor = Color(0xFFEEF2FF)      // possible start/end day

/**
 * getValue throws if a key is missing, so the day's times map must contain Imsak, Fajr and
 * Maghrib.
 */
@Composable
fun RamadanCard(today: PrayerTimes.DayInfo, now: ZonedDateTime) {
    val imsak = today.times.getValue("Imsak")
    val fajr = today.times.getValue("Fajr")
    val maghrib = today.times.getValue("Maghrib")
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).background(navyDeep, RoundedCornerShape(20.dp))) {
        StarPattern(Modifier.matchParentSize(), alpha = 0.10f)
        Twinkles(Modifier.matchParentSize())
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("رَمَضَان كَرِيم  ·  Ramadan day ${today.hijriDay}", color = gold, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text("Suhur ends", color = Color(0xFFCBD5E1), fontSize = 12.sp)
                    Text(fajr.format(TIME), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Imsak ${imsak.format(TIME)}", color = Color(0xFF94A3B8), fontSize = 12.sp)
                }
                Column {
                    Text("Iftar (Maghrib)", color = Color(0xFFCBD5E1), fontSize = 12.sp)
                    Text(maghrib.format(TIME), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    // Before Fajr it counts down to Fajr, between Fajr and Maghrib it counts down
                    // to Maghrib, and after that it reports iftar as passed. For example, with now
                    // at 14:00 and Maghrib at 18:20 it shows "Iftar in 4h 20m". Because now only
                    // ticks every 30 seconds, the figure can lag by that much.
                    val note = if (now.isBefore(fajr)) "Suhur ends in ${countdown(now, fajr)}"
                    else if (now.isBefore(maghrib)) "Iftar in ${countdown(now, maghrib)}" else "Iftar time has passed"
                    Text(note, color = gold, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun RamadanScreen(settings: AppSettings) {
    var today by remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    var table by remember { mutableStateOf<List<PrayerTimes.DayInfo>>(emptyList()) }
    // These hold the days just outside the calculated month. They stay null if the table is empty
    // or if their own lookup fails.
    var before by remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    var after by remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    var error by remember { mutableStateOf("") }
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    val ctx = LocalContext.current
    // This is keyed on settings, so a change in settings cancels the running load and starts a new
    // one.
    LaunchedEffect(settings) {
        // With no saved latitude, nothing is calculated and only the message is shown.
        if (settings.latitude == null) { error = "Set and save your location in Settings first."; return@LaunchedEffect }
        try {
            val t = PrayerTimes.dayInfo(ctx, settings, LocalDate.now()); today = t
            // Ramadan is Hijri month 9. Up to and including Ramadan, the current Hijri year's
            // Ramadan is used; after it, the next one. For example, month 10 of year 1446 loads
            // 1447.
            val year = if (t.hijriMonth <= 9) t.hijriYear else t.hijriYear + 1
            table = PrayerTimes.ramadan(ctx, settings, year)
            // The error is cleared only after both today's info and the table have loaded.
            error = ""
            if (table.isNotEmpty()) {
                // Each extra day is caught on its own, so a failure here leaves that row out
                // without hiding the table or setting the error.
                before = try { PrayerTimes.dayInfo(ctx, settings, table.first().date.minusDays(1)) } catch (e: Exception) { null }
                after = try { PrayerTimes.dayInfo(ctx, settings, table.last().date.plusDays(1)) } catch (e: Exception) { null }
            }
        } catch (e: Exception) { error = "Couldn't load the Ramadan timetable: ${e.message}" }
    }
    // A 30-second tick is enough for the minute-level countdown. The loop ends when the screen
    // leaves composition and its effect is cancelled.
    LaunchedEffect(Unit) { while (true) { now = ZonedDateTime.now(); delay(30_000) } }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        PageHeader("Ramadan", "رَمَضَان", "Suhur & iftar times for your location", AppIcons.crescent)
        val t = today
        // The card appears only while today is a Ramadan day. Outside Ramadan, the start message
        // appears only once a table has loaded.
        if (t != null && t.isRamadan) RamadanCard(t, now)
        else if (table.isNotEmpty()) {
            val start = table.first().date
            // A positive count, such as today 20 Feb with a start of 1 Mar giving 9, produces the
            // "in N days" sentence. Zero or a negative count shows only the year heading.
            val days = ChronoUnit.DAYS.between(LocalDate.now(), start)
            val msg = if (days > 0) "Ramadan ${table.first().hijriYear} AH is expected to begin on ${start.format(DAY_FMT)} – in $days days." else "Ramadan ${table.first().hijriYear} AH"
            Text(msg, color = navy, modifier = Modifier.padding(horizontal = 16.dp))
            Text("The start date follows the calculated calendar; your local moon-sighting may differ by a day.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // The error appears below the header even when older table data is still displayed.
        if (error.isNotBlank()) Text(error, color = muted, modifier = Modifier.padding(16.dp))
        if (table.isNotEmpty()) {
            // The subtitle's day count and date range come straight from the table's size and its
            // first and last entries, so they always match the rows listed.
            Section("Timetable – Ramadan ${table.first().hijriYear} AH", index = 1, icon = AppIcons.calendar, summary = "${table.size} days · ${table.first().date.format(DAY_FMT)} – ${table.last().date.format(DAY_FMT)}", initiallyExpanded = true) {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
                    Text("Day", modifier = Modifier.width(40.dp), color = muted, fontSize = 13.sp)
                    Text("Date", modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp)
                    Text("Suhur ends", modifier = Modifier.width(84.dp), color = muted, fontSize = 13.sp)
                    Text("Iftar", modifier = Modifier.width(72.dp), color = muted, fontSize = 13.sp)
                }
                // Possible first day, shown before the table
                before?.let { ExtraDayRow(it, "–", "Possible 1st day (if the moon is sighted a day early)") }
                for (d in table) {
                    // Each row's date is compared with the current date on every recomposition, so
                    // the highlight moves to the next day without reloading.
                    val isToday = d.date == LocalDate.now()
                    HorizontalDivider()
                    Row(modifier = Modifier.fillMaxWidth().background(if (isToday) Color(0xFFFFF7ED) else Color.Transparent).padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                        Text("${d.hijriDay}", modifier = Modifier.width(40.dp), color = navy, fontWeight = FontWeight.Bold)
                        Text(d.date.format(DAY_FMT), modifier = Modifier.weight(1f), color = navy)
                        Text(d.times.getValue("Fajr").format(TIME), modifier = Modifier.width(84.dp), color = navy)
                        Text(d.times.getValue("Maghrib").format(TIME), modifier = Modifier.width(72.dp), color = orange, fontWeight = FontWeight.Bold)
                    }
                }
                // The day after, shown after the table
                after?.let {
                    HorizontalDivider()
                    // A 29-day table means the day after could still be a 30th fasting day. A
                    // table of 30 or more days means that day is labelled as Eid.
                    if (table.size < 30) ExtraDayRow(it, "30?", "Possible 30th day (if the moon isn't sighted)")
                    else ExtraDayRow(it, "Eid", "Expected Eid al-Fitr – no fasting")
                }
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This swatch explains the tinted rows for the day before and the day after.
                    Box(modifier = Modifier.size(12.dp).background(ExtraDayColor, RoundedCornerShape(3.dp)).border(1.dp, Color(0xFFC7D2FE), RoundedCornerShape(3.dp)))
                    Text("  Day before and after, in case your local start or end date differs.", color = muted, fontSize = 13.sp)
                }
                Text("Suhur ends at Fajr; many people stop at Imsak (about 10 minutes earlier) as a precaution. Iftar is at Maghrib.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * The 4dp horizontal padding plus the 36dp tag column equals the main table's 40dp Day column, so
 * the date and time columns line up. The note is indented 36dp so it sits under the date.
 */
@Composable
private fun ExtraDayRow(d: PrayerTimes.DayInfo, tag: String, note: String) {
    Column(modifier = Modifier.fillMaxWidth().background(ExtraDayColor, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp, vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(tag, modifier = Modifier.width(36.dp), color = Color(0xFF4F46E5), fontWeight = FontWeight.Bold)
            Text(d.date.format(DAY_FMT), modifier = Modifier.weight(1f), color = navy)
            Text(d.times.getValue("Fajr").format(TIME), modifier = Modifier.width(84.dp), color = navy)
            Text(d.times.getValue("Maghrib").format(TIME), modifier = Modifier.width(72.dp), color = orange, fontWeight = FontWeight.Bold)
        }
        Text(note, color = Color(0xFF4F46E5), fontSize = 11.sp, modifier = Modifier.padding(start = 36.dp))
    }
}
