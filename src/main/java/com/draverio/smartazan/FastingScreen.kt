/*
 * The Fasting page: a "Today" tab (suhur and iftar on a dark card, and logging today's fast) and a
 * "Make up" tab (missed fasts owed, each with made-up steps, and the "Add missed fasts" dialog).
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoField
import kotlinx.coroutines.delay

/** Time left from [from] to [to], as "Xh MMm" ("" once past). */
internal fun dur(from: ZonedDateTime, to: ZonedDateTime): String = countdown(from, to)

@Composable
fun FastingScreen() {
    val ctx = LocalContext.current
    val settings = remember { AppSettings.load(ctx) }
    val today = LocalDate.now()
    var tab by rememberSaveable { mutableStateOf(0) }
    var tick by remember { mutableIntStateOf(0) }
    tick
    val day = remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    val now = remember { mutableStateOf(ZonedDateTime.now()) }
    LaunchedEffect(settings) {
        if (settings.hasLocation) day.value = runCatching { PrayerTimes.dayInfo(ctx, settings, today) }.getOrNull()
    }
    LaunchedEffect(Unit) { while (true) { now.value = ZonedDateTime.now(); delay(30_000) } }
    var adding by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
        PageHeader("Fasting", "\u0627\u0644\u0635\u0651\u0650\u064a\u064e\u0627\u0645", "Suhur, iftar and make-up fasts", AppIcons.sunrise)
        Tabs(listOf("Today", "Make up"), tab, 14.sp) { tab = it }
        if (tab == 0) {
            Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), RoundedCornerShape(20.dp), navyDeep) {
                FastingTodayTabContent(today, ctx, settings, TIME, day, now)
            }
            val fasted = Fasting.fasted(ctx, today)
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (fasted) emerald else Color.White).border(1.dp, if (fasted) emerald else line, RoundedCornerShape(14.dp))
                    .clickable { Fasting.setFasted(ctx, today, !fasted); Fasting.schedule(ctx); tick++ }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (fasted) "\u2713 I'm fasting today" else "I'm fasting today", Modifier.weight(1f),
                    color = if (fasted) Color.White else navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            val owed = Fasting.owed(ctx)
            Text(
                if (owed > 0) "A fast logged outside Ramadan counts towards your make-up fasts ($owed left)."
                else "Log the days you fast.",
                Modifier.padding(horizontal = 18.dp), color = muted, fontSize = 12.sp,
            )
        } else {
            val list = Fasting.entries(ctx)
            val owed = list.sumOf { it.days - it.done }
            Text(
                if (list.isEmpty()) "No missed fasts recorded." else "$owed make-up fast${if (owed == 1) "" else "s"} left",
                Modifier.padding(horizontal = 18.dp, vertical = 6.dp), color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            )
            list.forEach { e ->
                Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), RoundedCornerShape(16.dp), Color.White,
                    border = androidx.compose.foundation.BorderStroke(1.dp, line)) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(e.reason.icon, fontSize = 18.sp)
                            Text(e.reason.label + (if (e.forWhom.isNotBlank()) " – ${e.forWhom}" else ""), Modifier.weight(1f).padding(start = 8.dp),
                                color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("Remove", Modifier.clickable { Fasting.remove(ctx, e.id); Fasting.schedule(ctx); tick++ }.padding(4.dp),
                                color = muted, fontSize = 12.sp)
                        }
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${e.done} of ${e.days} done · Ramadan ${e.year} AH", Modifier.weight(1f), color = muted, fontSize = 12.5.sp)
                            Text("\u2212", Modifier.clickable { Fasting.madeUp(ctx, e.id, -1); Fasting.schedule(ctx); tick++ }.padding(horizontal = 12.dp),
                                color = navyDeep, fontSize = 20.sp)
                            Text("+1 done", Modifier.clip(RoundedCornerShape(50)).background(gold)
                                .clickable { Fasting.madeUp(ctx, e.id, 1); Fasting.schedule(ctx); tick++ }.padding(horizontal = 12.dp, vertical = 5.dp),
                                color = navyDeep, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(gold).clickable { adding = true }.padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) { Text("+ Add missed fasts", color = navyDeep, fontWeight = FontWeight.ExtraBold) }
        }
    }

    if (adding) {
        // The last Ramadan that has begun: this year's once month 9 is reached, else last year's.
        val h = Fasting.hijri(ctx, today)
        val last = h.get(ChronoField.YEAR) - if (h.get(ChronoField.MONTH_OF_YEAR) >= 9) 0 else 1
        val reason = remember { mutableStateOf<Fasting.Reason?>(null) }
        val forWhom = remember { mutableStateOf("") }
        val days = remember { mutableIntStateOf(1) }
        val year = remember { mutableIntStateOf(last) }
        Dialog(onDismissRequest = { adding = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                AddMissedDialogContent(settings.madhab, ctx, reason, forWhom, days, last, year) { adding = false; tick++ }
            }
        }
    }
}

/** Segmented pills, as on the Tracker: the selected one is dark with gold text. */
@Composable
internal fun Tabs(
    labels: List<String>, selected: Int, size: TextUnit,
    modifier: Modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), background: Color = Color.White,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(50)).background(background)
            .border(1.dp, line, RoundedCornerShape(50)).padding(4.dp),
    ) {
        labels.forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(50))
                    .background(if (selected == i) navyDeep else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (selected == i) gold else navy, fontSize = size, fontWeight = FontWeight.Bold) }
        }
    }
}
