/*
 * Shows a Hijri calendar screen for one Gregorian month at a time, with Compose state holding the
 * month, the loaded days and an error message. Changing the month restarts a keyed effect that
 * clears both results and calls hijriMonth, so the spinner, error text or grid shows depending on
 * which state is set. A highlight card appears only when the loaded days include today's date. The
 * grid, the header's Hijri month range and the list of major days are all built from the same
 * loaded list.
 */
package com.draverio.smartazan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// This part of the Features file shows the Hijri calendar screen. It loads the
// month's days in a launched effect, shows a header, today's card, a month
// navigator with a day grid, and the list of major days for the month.
// Declared elsewhere in the file and used here:
// private suspend fun hijriMonth(ctx: Context, ym: YearMonth): List<HDay>

@Composable
fun HijriScreen() {
    val ctx = LocalContext.current
    // Holds the Gregorian month on screen; the chevrons move it one month at a time, and every
    // change rekeys the effect below.
    var ym by remember { mutableStateOf(YearMonth.now()) }
    // A null value means nothing is loaded yet or the last load failed; err tells those two cases
    // apart.
    var days by remember { mutableStateOf<List<HDay>?>(null) }
    var err by remember { mutableStateOf("") }
    // Keyed on ym, so a month change cancels any load still running and starts a new one. Clearing
    // days and err first brings back the spinner. On any exception days stays null and only the
    // message is set.
    LaunchedEffect(ym) { days = null; err = ""; try { days = hijriMonth(ctx, ym) } catch (e: Exception) { err = "Couldn't load the calendar – check your connection." } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        PageHeader("Hijri Calendar", "\u0627\u0644\u062a\u064e\u0651\u0642\u0652\u0648\u0650\u064a\u0645\u064f \u0627\u0644\u0647\u0650\u062c\u0652\u0631\u0650\u064a", "Islamic dates and major days", AppIcons.calendar)

        // TODAY HERO
        val today = days?.firstOrNull { it.date == LocalDate.now() }
        // Only appears when the shown month's list holds today's date, so browsing to another
        // month hides the card.
        if (today != null) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(20.dp)).background(Brush.verticalGradient(listOf(Color(0xFF15254A), navyDeep))), contentAlignment = Alignment.TopStart) {
                StarPattern(Modifier.matchParentSize(), alpha = 0.09f)
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(today.hDay.toString(), color = gold, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text("${today.hMonth} ${today.hYear} AH", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(today.hMonthAr, color = gold, fontSize = 16.sp)
                        // Formats today's Gregorian date with the device's default locale, so day
                        // and month names follow the system language.
                        Text(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy")), color = Color(0xFFCBD5E1), fontSize = 12.sp)
                    }
                }
            }
        }

        // MONTH GRID
        Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, line)) {
            Column(Modifier.padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The shared chevron icon is turned 90 degrees to point back, and -90 degrees
                    // below to point forward.
                    Box(Modifier.size(34.dp).clip(CircleShape).clickable { ym = ym.minusMonths(1) }, contentAlignment = Alignment.Center) { Icon(AppIcons.chevron, "Previous month", Modifier.size(20.dp).rotate(90f), tint = navy) }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(ym.format(DateTimeFormatter.ofPattern("MMMM yyyy")), color = navy, fontWeight = FontWeight.Bold)
                        // A Gregorian month usually spans two Hijri months. Mapping every day to
                        // "month year" and taking the distinct values in list order gives, for
                        // example, two labels joined by a dash.
                        if (days != null && days!!.isNotEmpty()) Text(days!!.map { "${it.hMonth} ${it.hYear}" }.distinct().joinToString(" – "), color = gold, fontSize = 12.sp)
                    }
                    Box(Modifier.size(34.dp).clip(CircleShape).clickable { ym = ym.plusMonths(1) }, contentAlignment = Alignment.Center) { Icon(AppIcons.chevron, "Next month", Modifier.size(20.dp).rotate(-90f), tint = navy) }
                }
                Row(Modifier.padding(top = 6.dp)) {
                    // The columns start on Monday to match the offset worked out for the first
                    // week of the grid.
                    listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach {
                        Text(it, Modifier.weight(1f), color = muted, fontSize = 12.5.sp, textAlign = TextAlign.Center)
                    }
                }
                if (days != null) {
                    // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so a month starting on
                    // Wednesday (3) gets 2 blank leading cells.
                    val first = ym.atDay(1).dayOfWeek.value - 1 // Mon=0
                    // Days are placed in list order after the blanks, so the loaded list must
                    // start at day 1 and run in date order for dates to land under the right
                    // weekday.
                    val cells: List<HDay?> = List(first) { null } + days!!
                    // With 2 blanks and 31 days there are 33 cells: four full weeks and a last row
                    // of 5.
                    cells.chunked(7).forEach { week ->
                        Row {
                            week.forEach { d ->
                                val isToday = d?.date == LocalDate.now()
                                // The == true turns a null cell or null result into false.
                                val isHoliday = d?.holidays?.isNotEmpty() == true
                                // The background for today takes precedence over the background
                                // for a holiday.
                                Column(Modifier.weight(1f).aspectRatio(0.9f).padding(2.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (isToday) navyDeep else if (isHoliday) goldSoft else Color.Transparent),
                                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    if (d != null) {
                                        Text(d.date.dayOfMonth.toString(), color = if (isToday) Color.White else navy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        Text(d.hDay.toString(), color = if (isToday) gold else emerald, fontSize = 11.sp)
                                    }
                                }
                            }
                            // Fills a short last row with empty weighted spacers so its cells keep
                            // the same width as full weeks; a 5-cell row gets 2.
                            repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                } else if (err.isNotBlank()) Text(err, color = orange, modifier = Modifier.padding(12.dp)) else Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = gold) }
            }
        }

        // MAJOR DAYS THIS MONTH
        val majors = (days ?: emptyList()).filter { it.holidays.isNotEmpty() }
        // The list is empty while loading or after an error, so this section only shows once days
        // have loaded and at least one has holidays.
        if (majors.isNotEmpty()) {
            Text("MAJOR DAYS THIS MONTH", color = muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp))
            majors.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp).background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(64.dp)) {
                        Text(d.date.format(DateTimeFormatter.ofPattern("d MMM")), color = navyDeep, fontWeight = FontWeight.Bold)
                        // The Hijri month name is cut to 8 characters on a single line so it fits
                        // the fixed 64 dp date column.
                        Text("${d.hDay} ${d.hMonth.take(8)}", color = gold, fontSize = 11.sp, maxLines = 1)
                    }
                    // A day with several holidays shows them all on one line, separated by middle
                    // dots.
                    Text(d.holidays.joinToString(" · "), color = navy, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        // Shown in every state, including while loading and after an error.
        Text("Dates from the AlAdhan calendar (Umm al-Qura based); local moon-sighting can differ by a day. Only major days agreed on by the main schools are shown.",
            color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
}
