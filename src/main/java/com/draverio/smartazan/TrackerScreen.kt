/*
 * Draws the prayer tracker screen in Jetpack Compose. A Personal/Groups toggle picks between the
 * group panel and a personal view. The personal view loads the selected day's bit mask, streak and
 * per-prayer counts from Tracker, shows them as pills, a ring and bars, and re-reads them whenever
 * an integer `version` changes. A pill tap goes to TickCheck.tap, whose callback bumps `version`,
 * so every remembered value keyed on it is recomputed and the pills are rebuilt.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.ranges.coerceIn
import kotlin.text.isBlank

// A day's prayers are a bit mask: bit i is set when PRAYERS[i] was prayed.
val emerald = Color(0xFF0F7B5A)
val EmeraldSoft = Color(0xFFE3F4EC)
/**
 * Formats the day of the month without padding, so the 5th prints as "5", not "05".
 */
internal val DAY_NUM = DateTimeFormatter.ofPattern("d")
/**
 * Prints the full month name followed by the four-digit year.
 */
internal val MONTH_FMT = DateTimeFormatter.ofPattern("MMMM yyyy")

/** One pill per prayer for [date]; future dates can't be toggled. A made-up prayer shows as "Qada". */
@Composable
fun TrackerPills(date: LocalDate, mask: Int, onToggle: (String) -> Unit) {
    // Compared with the device's current date at each composition, so today itself is not future
    // and stays tappable.
    val future = date.isAfter(LocalDate.now())
    val ctx = LocalContext.current
    // Each pill: badge circle + label.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        PRAYERS.forEachIndexed { i, p ->
            val done = mask and (1 shl i) != 0
            // Reminders.madeUp is asked only when the bit is clear, so a prayer that is both
            // ticked and made up shows as done in emerald, not as Qada.
            val qada = !done && Reminders.madeUp(ctx, date, p)
            val on = done || qada
            // Gold marks Qada and emerald marks a ticked prayer; when neither is set, the pill is
            // white with a `line` border.
            val colour = if (qada) gold else emerald
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(if (on) colour else Color.White)
                    .border(1.dp, if (on) colour else line, RoundedCornerShape(14.dp))
                    .clickable(enabled = !future) { onToggle(p) }.padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The badge is filled white with a check in the pill's colour when on, and is an
                // empty cream circle otherwise.
                Box(
                    Modifier.size(22.dp).background(if (on) Color.White else cream, CircleShape)
                        .border(1.dp, if (on) Color.White else line, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { if (on) Icon(AppIcons.check, null, Modifier.size(15.dp), tint = colour) }
                // maxLines = 1 keeps every pill the same height in the shared row, since each pill
                // takes an equal weight of the width.
                Text(
                    if (qada) "Qada" else prayerLabel(p, date),
                    Modifier.padding(top = 4.dp),
                    color = if (on) Color.White else navy, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Progress ring for done/total: gold while behind, emerald when complete. */
@Composable
fun ScoreRing(label: String, done: Int, total: Int, modifier: Modifier = Modifier, big: Boolean = false) {
    // A zero total gives 0 instead of dividing by zero; 23 done out of 35 gives about 0.657.
    val pct = if (total == 0) 0f else done.toFloat() / total
    // The ring eases from its last value to the new one over 700 ms. On first show it starts at
    // the target, so it does not animate from empty.
    val anim by animateFloatAsState(pct, tween(700), label = "ring")
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = Color.White,
        border = androidx.compose.foundation.BorderStroke(1.dp, line)) {
        Box(Modifier.padding(12.dp).aspectRatio(1f), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // Stroke width is a fraction of the canvas's shorter side: a 200 px canvas gives
                // 20 px, or 18 px when `big`.
                val stroke = size.minDimension * if (big) 0.09f else 0.10f
                // The arc's box is inset by half the stroke on each side, so the full stroke width
                // lies inside the canvas and is not clipped.
                val inset = stroke / 2f
                val arc = Size(size.width - stroke, size.height - stroke)
                // Full 360° track drawn first, so the progress arc is painted on top of it.
                drawArc(line, 0f, 360f, false, Offset(inset, inset), arc, style = Stroke(stroke))
                // Starts at -90°, the top, and sweeps clockwise by the animated fraction. The
                // colour follows the real pct, and the 0.999 cut-off lets float rounding still
                // count as complete.
                drawArc(
                    if (pct >= .999f) emerald else gold, -90f, anim * 360f, false,
                    Offset(inset, inset), arc, style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, color = navy, fontSize = if (big) 15.sp else 13.sp, fontWeight = FontWeight.Bold)
                Text("$done/$total", color = muted, fontSize = 12.5.sp)
                // toInt truncates, so 34/35 shows 97%, and 100% appears only when done reaches
                // total.
                Text("${(pct * 100).toInt()}%", color = navyDeep, fontSize = if (big) 18.sp else 15.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
fun TrackerScreen(onSignIn: () -> Unit = {}) {
    // "Personal" is the first pill, "Groups" the second; a pending invite opens on Groups.
    var groups by rememberSaveable { mutableStateOf(Invite.code != null) }
    val invite = Invite.code
    // A new invite switches to Groups.
    LaunchedEffect(invite) { if (invite != null) groups = true }
    Column(Modifier.fillMaxSize()) {
        // Segmented pills: "Personal" and "Groups".
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(50)).background(Color.White)
                .border(1.dp, line, RoundedCornerShape(50)).padding(4.dp),
        ) {
            // Each pair maps a tab's flag to its label. The pill whose flag equals `groups` gets
            // the dark fill and gold text.
            listOf(false to "Personal", true to "Groups").forEach { (g, label) ->
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(50))
                        .background(if (groups == g) navyDeep else Color.Transparent)
                        .clickable { groups = g }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(label, color = if (groups == g) gold else navy, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // The sign-in banner appears only on the Personal tab.
        if (!groups) SignInBanner(onSignIn, Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
        if (groups) {
            // GroupsPanel gets its own scroll container here, while PersonalTracker scrolls inside
            // itself.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 18.dp)) { GroupsPanel() }
        } else {
            PersonalTracker()
        }
    }
}

/** The personal tracker: week card, the selected day's prayers, streak and stats, and a backup note. */
@Composable
private fun PersonalTracker() {
    val ctx = LocalContext.current
    // Plain remember, so the selected day and week reset to the current ones if the composable
    // leaves composition or the activity is recreated.
    val selectedState = remember { mutableStateOf(LocalDate.now()) }; var selected by selectedState
    // previousOrSame(MONDAY) leaves a Monday as is and moves any other day back to the latest
    // Monday, e.g. a Wednesday goes back two days.
    val weekStart = remember { mutableStateOf(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) }
    val versionState = remember { mutableIntStateOf(0) }; var version by versionState // bumped to refresh after a tap
    var range by remember { mutableIntStateOf(7) }   // stats card: last 7 or 30 days
    // One scrollable column: week card → date → prayers → stats card → backup note.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 18.dp)) {
        // (1) Week card; sets the selected day and the week start.
        Reveal(1) { Surface(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
            shape = RoundedCornerShape(18.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, line),
        ) { PersonalTrackerContent(weekStart, selectedState, versionState, ctx)() } }
        // (2) Selected date, then its prayers.
        Text(
            if (selected == LocalDate.now()) "TODAY" else selected.format(DateTimeFormatter.ofPattern("EEEE, d MMM")).uppercase(),
            Modifier.padding(start = 18.dp, top = 6.dp, bottom = 4.dp),
            color = muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
        )
        // Tracker.mask is re-read only when the day or `version` changes. A tap alters the stored
        // data, but the mask stays stale until `version` moves.
        val mask = remember(selected, version) { Tracker.mask(ctx, selected) }
        Box(Modifier.padding(horizontal = 14.dp)) {
            // Keyed on `version` so the pills are rebuilt after each tap.
            key(version) {
                // The refresh depends on TickCheck.tap calling this callback. If it never does,
                // the pills, streak and stats keep their old values.
                TrackerPills(selected, mask) { p ->
                    TickCheck.tap(ctx, selected, p) { version++ }
                }
            }
        }
        // (3) Streak and per-prayer completion over the last 7 or 30 days.
        val streak = remember(version) { Tracker.streak(ctx) }
        // Keyed on both `version` and `range`, so switching between 7 and 30 days re-queries
        // without a tap. The result maps each prayer name to a count.
        val stats = remember(version, range) { Tracker.stats(ctx, range) }
        Surface(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 4.dp),
            shape = RoundedCornerShape(18.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, line),
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The streak value is whatever Tracker.streak returned at the last `version`
                    // change.
                    Text("\uD83D\uDD25 $streak-day streak", Modifier.weight(1f),
                        color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Each chip sets `range` directly. The chip whose value matches gets the gold
                    // fill.
                    listOf(7 to "7 days", 30 to "30 days").forEach { (n, label) ->
                        Text(
                            label,
                            Modifier.padding(start = 4.dp).clip(RoundedCornerShape(50))
                                .background(if (range == n) gold else Color.Transparent)
                                .clickable { range = n }.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = if (range == n) navyDeep else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The overall ring sums every prayer's count against range × 5: 35 for 7 days
                    // and 150 for 30.
                    ScoreRing("All", stats.values.sum(), range * 5, Modifier.width(112.dp), big = false)
                    Column(
                        Modifier.weight(1f).padding(start = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // getValue throws if a prayer is missing, so Tracker.stats must return an
                        // entry for every name in PRAYERS.
                        PRAYERS.forEach { p ->
                            val n = stats.getValue(p)
                            // Fraction of days in the range on which this prayer counted, e.g. 5
                            // of 7 gives 0.714.
                            val f = n.toFloat() / range
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(p, Modifier.width(58.dp), color = navy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                // The grey track spans the row's free width, and the filled bar
                                // inside it is sized as a fraction of that track.
                                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(50)).background(line)) {
                                    // coerceIn keeps the bar between empty and the full track,
                                    // even if a count exceeds `range`.
                                    Box(
                                        Modifier.fillMaxWidth(f.coerceIn(0f, 1f)).height(8.dp)
                                            .clip(RoundedCornerShape(50))
                                            .background(if (f >= .999f) emerald else gold),
                                    )
                                }
                                // A fixed 44 dp width keeps the right-aligned counts lined up in a
                                // column across all rows.
                                Text("$n/$range", Modifier.width(44.dp), color = muted, fontSize = 12.5.sp,
                                    textAlign = TextAlign.End)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // (4) Where the history is kept.
        // Read on every composition. The note switches between the backed-up and phone-only
        // wording based on this flag.
        val signedIn = Cloud.signedIn(ctx)
        val email = Cloud.email(ctx)
        // The email in brackets is added only when it is not blank, so a signed-in user without an
        // email still gets the plain backed-up message.
        Text(
            if (signedIn) "\u2713 Backed up to your account" + (if (!email.isBlank()) " ($email)" else "") +
                ". Your history comes back when you sign in on a new phone or after reinstalling."
            else "Saved on this phone only \u2013 it will be lost if you uninstall. Sign in under Settings \u203a Account to back up your prayer history.",
            Modifier.padding(horizontal = 18.dp),
            color = if (signedIn) muted else navy, fontSize = 11.sp,
            fontWeight = if (signedIn) FontWeight.Normal else FontWeight.SemiBold,
        )
    }
}
