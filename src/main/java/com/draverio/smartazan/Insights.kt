/*
 * Builds a Compose screen that summarises prayer-tracker ticks over a chosen month or year, and
 * exports them as a CSV or a one-page PDF shared through the system chooser. InsightsScreen keeps
 * two pieces of state, the month/year mode and an offset back from now, and turns them into a
 * Period. stats and statsWhere walk that period day by day, asking Tracker.prayed, and their results
 * feed the headline card, the per-prayer and per-weekday Bar rows and the yearly month chart. The
 * export buttons write files into a cache subfolder and pass them to share, which wraps them in a
 * FileProvider URI. Every day walk stops at today, so future days never count towards totals.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

// ---- Insights / export ---------------------------------------------
// Counts only prayers ticked in this app's tracker.
// Made-up prayers are reported separately.
private data class Period(val from: LocalDate, val to: LocalDate, val label: String)

/**
 * Walks each day from from to to, stopping at today, and adds one slot per entry in PRAYERS and
 * one tick wherever Tracker.prayed returns true; it returns done to total. With five prayers,
 * three past days give a total of 15. If from is after to or after today, the result is 0 to 0.
 */
private fun stats(ctx: Context, from: LocalDate, to: LocalDate): Pair<Int, Int> {
    var done = 0; var total = 0; val today = LocalDate.now()
    var d = from
    /**
     * Both bounds matter: to ends the period, and today keeps the unreached days of the current
     * month or year from counting as missed.
     */
    while (!d.isAfter(to) && !d.isAfter(today)) {
        for (p in PRAYERS) { total++; if (Tracker.prayed(ctx, d, p)) done++ }
        d = d.plusDays(1)
    }
    return done to total
}

@Composable
fun InsightsScreen() {
    val ctx = LocalContext.current
    var yearly by remember { mutableStateOf(false) }
    // Offset 0 is the current month or year, and 1 is the one before it. It is never negative,
    // because the forward arrow is disabled at 0.
    var offset by remember { mutableStateOf(0L) }   // months/years back from now

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
        PageHeader("Insights", "إحصاءات", "Your prayer history over months and years", AppIcons.calendar)

        // Month / Year switch
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp)).background(cream).border(1.dp, line, RoundedCornerShape(12.dp)).padding(4.dp)
        ) {
            // Tapping a tab also resets offset to 0, so a month offset is never read as a number
            // of years after switching modes.
            listOf(false to "Month", true to "Year").forEach { (y, l) ->
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                        .background(if (yearly == y) navyDeep else Color.Transparent)
                        .clickable { yearly = y; offset = 0 }.padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center
                ) { Text(l, color = if (yearly == y) Color.White else navyDeep, fontWeight = FontWeight.Bold) }
            }
        }

        // Period is a data class, so equal ranges compare equal and the remember(period) blocks
        // below recompute only when the range really changes.
        val period = if (yearly) {
            val y = LocalDate.now().year - offset.toInt()
            Period(LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31), y.toString())
        } else {
            // Offset 2 gives the month two before the current one, from its day 1 to its last day,
            // labelled with the full month name and year.
            val ym = YearMonth.now().minusMonths(offset)
            Period(ym.atDay(1), ym.atEndOfMonth(), ym.format(DateTimeFormatter.ofPattern("MMMM yyyy")))
        }

        // Period navigator
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow has no lower limit; each tap moves one month or year further into the
            // past.
            Text("‹", color = navyDeep, fontSize = 26.sp, modifier = Modifier.clickable { offset += 1 }.padding(horizontal = 14.dp))
            Text(period.label, color = navyDeep, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            // At offset 0 the forward arrow is greyed and its clicks are disabled.
            Text("›", color = if (offset > 0) navyDeep else line, fontSize = 26.sp,
                modifier = Modifier.clickable(enabled = offset > 0) { offset -= 1 }.padding(horizontal = 14.dp))
        }

        // The result is cached per period, so the day-by-day walk does not run again on every
        // recomposition.
        val (done, total) = remember(period) { stats(ctx, period.from, period.to) }
        // Integer division truncates, so 7 of 15 gives 46, not 47. A zero total shows 0 instead of
        // dividing by zero.
        val pct = if (total == 0) 0 else done * 100 / total

        // Headline card
        Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            shape = RoundedCornerShape(18.dp), color = navyDeep) {
            Column(Modifier.padding(16.dp)) {
                Text("$pct%", color = gold, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                Text("$done of $total prayers ticked", color = Color.White, fontSize = 14.sp)
            }
        }

        SectionTitle("By prayer")
        val perPrayer = remember(period) {
            // For each prayer, statsWhere counts one slot per day and one hit on days that prayer was
            // ticked. The same map is later handed to the PDF export.
            PRAYERS.associateWith { p -> statsWhere(ctx, period.from, period.to) { d -> Tracker.prayed(ctx, d, p) } }
        }
        for ((p, s) in perPrayer) Bar(p, s.first, s.second)

        SectionTitle("By day of the week")
        val perDay = remember(period) {
            // The whole period is walked once per weekday, so a weekday's total is the number of
            // its dates up to today times the number of prayers.
            DayOfWeek.entries.associateWith { dow ->
                var dn = 0; var tt = 0; var d = period.from
                while (!d.isAfter(period.to) && !d.isAfter(LocalDate.now())) {
                    if (d.dayOfWeek == dow) for (p in PRAYERS) { tt++; if (Tracker.prayed(ctx, d, p)) dn++ }
                    d = d.plusDays(1)
                }
                dn to tt
            }
        }
        // Weekday names follow the device's default locale.
        for ((dow, s) in perDay) Bar(dow.getDisplayName(TextStyle.SHORT, Locale.getDefault()), s.first, s.second)

        if (yearly) {
            SectionTitle("Month by month")
            val y = period.from.year
            Row(
                Modifier.fillMaxWidth().height(140.dp).padding(horizontal = 18.dp), Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // A month after today gets tt 0, so its f is 0 and it shows only the minimum
                // sliver.
                for (m in 1..12) {
                    val ym = YearMonth.of(y, m)
                    val (dn, tt) = stats(ctx, ym.atDay(1), ym.atEndOfMonth())
                    val f = if (tt == 0) 0f else dn.toFloat() / tt
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Bar height is 85% of the column scaled by f, plus 2% so that empty
                        // months still show. f 0.5 gives 0.445 of the height. As in Bar, 0.8 or
                        // more turns it emerald.
                        Box(Modifier.fillMaxWidth().fillMaxHeight(0.85f * f + 0.02f)
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(if (f >= 0.8f) emerald else gold))
                        Text(ym.month.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                            color = muted, fontSize = 10.sp)
                    }
                }
            }
        }

        SectionTitle("Export")
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), Arrangement.spacedBy(10.dp)) {
            ExportButton("Spreadsheet (CSV)", Modifier.weight(1f)) {
                // The CSV is written synchronously inside the click handler and then handed to the
                // chooser.
                share(ctx, exportCsv(ctx, period.from, period.to, period.label), "text/csv")
            }
            ExportButton("PDF report", Modifier.weight(1f)) {
                // The PDF reuses done, total and perPrayer from this composition rather than
                // counting again.
                share(ctx, exportPdf(ctx, period, done, total, perPrayer), "application/pdf")
            }
        }
        Text(
            "Only what's in your tracker on this phone. Made-up prayers are shown separately in the CSV.",
            color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
        )
    }
}

@Composable private fun SectionTitle(t: String) = Text(t, color = navyDeep, fontWeight = FontWeight.ExtraBold,
    fontSize = 15.sp, modifier = Modifier.padding(start = 18.dp, top = 14.dp, bottom = 4.dp))

@Composable private fun Bar(label: String, done: Int, total: Int) {
    // Zero total gives 0. The label truncates, so 0.999 shows 99%, and any ratio of 0.8 or more is
    // drawn emerald.
    val f = if (total == 0) 0f else done.toFloat() / total
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = navy, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.width(72.dp))
        Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(50)).background(line)) {
            Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(RoundedCornerShape(50))
                .background(if (f >= 0.8f) emerald else gold))
        }
        Text("${(f * 100).toInt()}%", color = muted, fontSize = 13.sp, textAlign = TextAlign.End,
            modifier = Modifier.width(44.dp))
    }
}

@Composable private fun ExportButton(text: String, modifier: Modifier, onClick: () -> Unit) =
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(14.dp),
        color = Color.White, border = BorderStroke(1.dp, line)) {
        Text(text, color = navyDeep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 12.dp),
            textAlign = TextAlign.Center)
    }

// ---- Export generation ----------------------------------------------

private fun statsWhere(ctx: Context, from: LocalDate, to: LocalDate, ok: (LocalDate) -> Boolean): Pair<Int, Int> {
    // tt counts every day from from to to, up to today, and dn counts the days where ok returns
    // true, so each day is one slot whatever ok checks.
    var dn = 0; var tt = 0; var d = from
    while (!d.isAfter(to) && !d.isAfter(LocalDate.now())) { tt++; if (ok(d)) dn++; d = d.plusDays(1) }
    return dn to tt
}

/**
 * The subfolder is created on each call if it is missing; mkdirs leaves an existing folder alone.
 */
private fun exportDir(ctx: Context) = File(ctx.cacheDir, "exports").apply { mkdirs() }

private fun exportCsv(ctx: Context, from: LocalDate, to: LocalDate, label: String): File {
    // Spaces in the label become hyphens. Exporting the same period again overwrites the earlier
    // file.
    val f = File(exportDir(ctx), "Deen360-prayers-${label.replace(' ', '-')}.csv")
    f.bufferedWriter().use { w ->
        w.write("Date,${PRAYERS.joinToString(",")},Prayed,Made up\n")
        var d = from
        while (!d.isAfter(to) && !d.isAfter(LocalDate.now())) {
            // A cell is 1 if ticked, "made up" if not ticked but Reminders.madeUp reports it, and
            // 0 otherwise, so a ticked prayer shows 1 even if it was also made up.
            val row = PRAYERS.map { p ->
                if (Tracker.prayed(ctx, d, p)) "1"
                else if (Reminders.madeUp(ctx, d, p)) "made up" else "0"
            }.joinToString(",")
            // The Prayed and Made up columns are per-day counts. mu checks madeUp on its own, so a
            // prayer that is both ticked and made up adds to both.
            val pr = PRAYERS.count { Tracker.prayed(ctx, d, it) }
            val mu = PRAYERS.count { Reminders.madeUp(ctx, d, it) }
            // LocalDate's toString writes the date in ISO year-month-day form.
            w.write("$d,$row,$pr,$mu\n"); d = d.plusDays(1)
        }
    }
    return f
}

private fun exportPdf(ctx: Context, period: Period, done: Int, total: Int, perPrayer: Map<String, Pair<Int, Int>>): File {
    val doc = PdfDocument()
    // One page, numbered 1. Everything is drawn on its canvas before finishPage.
    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
    val c = page.canvas
    val navy = Paint().apply { color = 0xFF0B1630.toInt(); textSize = 24f; isFakeBoldText = true; isAntiAlias = true }
    val gold = Paint().apply { color = 0xFFC9A24A.toInt(); textSize = 14f; isAntiAlias = true }
    val body = Paint().apply { color = 0xFF101E3F.toInt(); textSize = 13f; isAntiAlias = true }
    val bar = Paint().apply { color = 0xFFC9A24A.toInt() }; val bg = Paint().apply { color = 0xFFE9E2D3.toInt() }
    // y is the baseline cursor and moves down the page as each line is drawn.
    var y = 60f
    c.drawText("Deen360 · Prayer report", 40f, y, navy); y += 24f
    c.drawText(period.label, 40f, y, gold); y += 36f
    c.drawText("$done of $total prayers ticked (${if (total == 0) 0 else done * 100 / total}%)", 40f, y, body); y += 40f
    // Each row puts the name at x 40, a track from 130 to 480 that is 350 wide, and a fill to 130
    // + 350 × f. f 0.6 fills to 340. The cursor then moves 28 down.
    for ((p, s) in perPrayer) {
        val f = if (s.second == 0) 0f else s.first.toFloat() / s.second
        c.drawText(p, 40f, y + 10f, body)
        c.drawRect(130f, y, 480f, y + 12f, bg)
        c.drawRect(130f, y, 130f + 350f * f, y + 12f, bar)
        c.drawText("${(f * 100).toInt()}%", 492f, y + 10f, body)
        y += 28f
    }
    // total qada (made up) for this period
    var qada = 0; var d = period.from
    // Qada is counted over the same range, stopping at today, as the CSV.
    while (!d.isAfter(period.to) && !d.isAfter(LocalDate.now())) {
        qada += PRAYERS.count { Reminders.madeUp(ctx, d, it) }; d = d.plusDays(1)
    }
    c.drawText("Made-up (qada) prayers this period: $qada", 40f, y + 20f, body)
    // The footer sits at a fixed y of 800, whatever the cursor reached.
    c.drawText("Generated by Deen360 by Sample Studio on ${LocalDate.now()}", 40f, 800f, gold)
    doc.finishPage(page)
    val f = File(exportDir(ctx), "Deen360-report-${period.label.replace(' ', '-')}.pdf")
    // The page must be finished before writeTo. close is called after writing to release the
    // document.
    f.outputStream().use { doc.writeTo(it) }; doc.close(); return f
}

private fun share(ctx: Context, f: File, type: String) {
    // The authority is the package name plus ".files". getUriForFile throws
    // IllegalArgumentException if no provider with that authority covers the file.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    val i = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant lets the chosen app open the content URI. FLAG_ACTIVITY_NEW_TASK allows
    // starting the chooser from a context that is not an Activity.
    ctx.startActivity(Intent.createChooser(i, "Export").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
