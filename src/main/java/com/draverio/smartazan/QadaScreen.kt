/*
 * Draws a scrolling Compose screen for planning and tracking missed prayers to make up, with every
 * count read from and written through the Qada helper using the current Context. Qada's stored
 * values are not Compose state, so each click handler writes through Qada and then bumps the tick
 * counter, and that bump is what makes the screen read fresh totals. From top to bottom the screen
 * shows a progress ring with a finish estimate, per-prayer buttons for made-up prayers,
 * daily-target presets, an import from the prayer tracker, a bulk entry by years and months, and
 * manual per-prayer adjusters.
 */
package com.draverio.smartazan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

@Composable
fun QadaScreen() {
    val ctx = LocalContext.current
    // A plain counter kept as Compose state; any handler that changes stored Qada data must
    // increment it afterwards, or the screen keeps showing stale numbers.
    var tick by remember { mutableIntStateOf(0) }
    // Read so the screen recomposes after each stored change
    tick

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 20.dp)
    ) {
        PageHeader(
            "Qada Planner",
            "\u0642\u064e\u0636\u064e\u0627\u0621 \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u064e\u0627\u062a",
            "Make up missed prayers, a few each day",
            AppIcons.steps
        )

        // Both totals are read once per recomposition and shared by the progress card and the
        // guard around the quick-update section.
        val owed = Qada.totalOwed(ctx)
        val left = Qada.totalLeft(ctx)

        // Progress card
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            RoundedCornerShape(20.dp), navyDeep
        ) {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fraction is totalDone divided by totalOwed, with zero owed giving 0 to avoid
                // dividing by zero; for example 30 done of 120 owed gives 0.25, which becomes a 90
                // degree arc and the label "25%".
                val pct = if (owed == 0) 0f else (Qada.totalDone(ctx).toFloat() / owed)
                Box(
                    Modifier.size(92.dp), contentAlignment = Alignment.Center
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Both arcs are inset by half the stroke width and shrunk by a full stroke
                        // width, so the 10dp stroke stays inside the 92dp box instead of being
                        // clipped at its edges.
                        val sw = 10.dp.toPx()
                        drawArc(
                            Color.White.copy(.15f), 0f, 360f, false,
                            topLeft = Offset(sw / 2, sw / 2),
                            size = Size(size.width - sw, size.height - sw),
                            style = Stroke(sw, cap = StrokeCap.Round)
                        )
                        // The gold arc starts at -90 degrees, which is twelve o'clock, and sweeps
                        // clockwise in proportion to pct over the faint full-circle track drawn
                        // first.
                        drawArc(
                            gold, -90f, 360f * pct, false,
                            topLeft = Offset(sw / 2, sw / 2),
                            size = Size(size.width - sw, size.height - sw),
                            style = Stroke(sw, cap = StrokeCap.Round)
                        )
                    }
                    // toInt truncates, so 0.999 shows as 99% rather than rounding up to 100%.
                    Text("${(pct * 100).toInt()}%", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                Column(Modifier.padding(start = 16.dp)) {
                    Text(
                        when {
                            // owed is tested before left, so with nothing owed at all the card
                            // asks the user to set up a plan rather than congratulating them.
                            owed == 0 -> "Set up your plan"
                            left == 0 -> "All made up – alhamdulillah!"
                            else -> "$left prayers left"
                        },
                        color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold
                    )
                    // When finishDate returns null the estimate line is skipped entirely, and only
                    // the today count remains under the heading.
                    val fin = Qada.finishDate(ctx)
                    if (fin != null) Text(
                        "At ${Qada.perDay(ctx)} a day you'll finish around ${fin.format(DateTimeFormatter.ofPattern("d MMM yyyy"))}",
                        color = Color.White.copy(.85f), fontSize = 13.sp
                    )
                    Text(
                        "Today: ${Qada.todayCount(ctx)} of ${Qada.perDay(ctx)}",
                        color = gold, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }

        // Per-prayer quick updates after praying a qada
        if (owed > 0) {
            Text(
                "I've made up…", color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 18.dp, top = 10.dp)
            )
            // Only prayers with a positive owed count get a row, so prayers fully cleared by the
            // manual adjusters below disappear from this list.
            PRAYERS.forEach { p ->
                if (Qada.owed(ctx, p) > 0) Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Color.White)
                        .border(1.dp, line, RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(p, color = navyDeep, fontWeight = FontWeight.Bold)
                        // getValue throws if the prayer name is not a key of Reminders.LENGTH, so
                        // every entry in PRAYERS must have an entry there; the first element of
                        // its pair is shown as the rak'ah count.
                        Text(
                            "${Qada.left(ctx, p)} left of ${Qada.owed(ctx, p)} · ${Reminders.LENGTH.getValue(p).first} rak'ahs",
                            color = muted, fontSize = 13.sp
                        )
                    }
                    // Calls madeUp with -1 to undo an accidental tap; any floor at zero is left to
                    // Qada.
                    Text(
                        "−", color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape)
                            .clickable { Qada.madeUp(ctx, p, -1); tick++ }.padding(horizontal = 12.dp, vertical = 2.dp)
                    )
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp)).background(emerald)
                            .clickable { Qada.madeUp(ctx, p, 1); tick++ }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) { Text("+1 made up", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // Per-day plan
        Text(
            "Daily plan", color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(start = 18.dp, top = 14.dp)
        )
        Text(
            "Extra prayers a day – e.g. 5 = one extra with each prayer.",
            color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp)
        )
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Fixed presets for the daily target; a chip is highlighted only when the stored
            // perDay equals it exactly, so a stored value outside this list highlights none.
            listOf(2, 5, 10, 15).forEach { n ->
                val sel = Qada.perDay(ctx) == n
                Text(
                    "$n / day",
                    color = if (sel) Color.White else navyDeep,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (sel) navyDeep else Color.White)
                        .border(1.dp, if (sel) navyDeep else line, RoundedCornerShape(10.dp))
                        .clickable { Qada.setPerDay(ctx, n); tick++ }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }

        // Add what's owed
        Text(
            "Prayers to make up", color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(start = 18.dp, top = 14.dp)
        )
        // Keyed on tick, so the tracker is scanned once and then again only after some stored
        // change, not on every recomposition; the banner's count is the sum over all prayers.
        val trackerMissed = remember(tick) { Qada.trackerMissed(ctx) }
        val missedCount = trackerMissed.values.sum()
        // The import banner is hidden when the tracker reports no misses, and tapping it hands the
        // whole import to importTracker before forcing a refresh.
        if (missedCount > 0) Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp)).background(goldSoft)
                .clickable { Qada.importTracker(ctx); tick++ }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Add $missedCount missed from your tracker (last 60 days)",
                Modifier.weight(1f), color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            Text("Add", color = navyDeep, fontWeight = FontWeight.ExtraBold)
        }

        // The raw text of both fields is kept across recompositions and is cleared only after a
        // successful bulk add.
        var years by remember { mutableStateOf("") }
        var months by remember { mutableStateOf("") }
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            RoundedCornerShape(16.dp), Color.White, border = BorderStroke(1.dp, line)
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("Missed a whole period?", color = navyDeep, fontWeight = FontWeight.Bold)
                Text(
                    "Enter how long you didn't pray (from the age you became responsible). This adds one of each prayer per day.",
                    color = muted, fontSize = 13.sp
                )
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Non-digits are stripped and input is capped at two characters, so each field
                    // holds 0 to 99; this keeps totalDays at most 99*365 + 99*30 = 39105.
                    OutlinedTextField(
                        years, { years = it.filter(Char::isDigit).take(2) },
                        Modifier.width(100.dp), label = { Text("Years") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(
                        months, { months = it.filter(Char::isDigit).take(2) },
                        Modifier.width(100.dp), label = { Text("Months") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Years count as 365 days and months as 30, and blank or unparsable fields
                    // count as zero; for example 2 years and 3 months gives 730 + 90 = 820 days.
                    val totalDays = (years.toIntOrNull() ?: 0) * 365 + (months.toIntOrNull() ?: 0) * 30
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (totalDays > 0) gold else line)
                            .clickable(enabled = totalDays > 0) {
                                // Each prayer in PRAYERS receives totalDays owed, one per day, so
                                // the 820-day example adds 820 to every prayer.
                                PRAYERS.forEach { Qada.addOwed(ctx, it, totalDays) }
                                years = ""; months = ""
                                tick++
                            }.padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        // The label previews the total as totalDays times five, one for each daily
                        // prayer, giving "Add 4100" in the 820-day example, and shows just "Add"
                        // while the fields are empty.
                        Text(
                            "Add ${if (totalDays > 0) totalDays * 5 else ""}",
                            color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }

        Text(
            "Or set each prayer yourself:", color = muted, fontSize = 13.sp, modifier = Modifier.padding(start = 18.dp, top = 4.dp)
        )
        PRAYERS.forEach { p ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(p, Modifier.width(80.dp), color = navy, fontWeight = FontWeight.SemiBold)
                // Manual steps of ten or one go straight to addOwed, which receives the signed
                // delta; whatever limits apply to the stored count are up to Qada.
                Text("−10", Modifier.clip(RoundedCornerShape(8.dp)).clickable { Qada.addOwed(ctx, p, -10); tick++ }.padding(8.dp), color = navy)
                Text("−1", Modifier.clip(RoundedCornerShape(8.dp)).clickable { Qada.addOwed(ctx, p, -1); tick++ }.padding(8.dp), color = navy)
                // The owed figure is read again on each recomposition, so it reflects the result
                // of the last tap as soon as tick changes.
                Text(Qada.owed(ctx, p).toString(), Modifier.width(64.dp), color = navyDeep, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text("+1", Modifier.clip(RoundedCornerShape(8.dp)).clickable { Qada.addOwed(ctx, p, 1); tick++ }.padding(8.dp), color = navy)
                Text("+10", Modifier.clip(RoundedCornerShape(8.dp)).clickable { Qada.addOwed(ctx, p, 10); tick++ }.padding(8.dp), color = navy)
            }
        }

        Text(
            "Scholars differ on details (e.g. whether Witr is made up, and how to estimate past years). Ask your local imam if unsure.",
            color = muted, fontSize = 12.5.sp,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)
        )
    }
}
