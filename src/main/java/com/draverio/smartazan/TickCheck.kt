/*
 * Decides what a tap on a prayer does and works out each prayer's time window. tap reads Tracker
 * and Reminders, then either reverses an existing mark at once and calls onDone, or parks a
 * Request in the Compose state pending. window combines AppSettings, Reminders.windows and
 * PrayerTimes into a start and end time.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.ZonedDateTime
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import java.time.format.DateTimeFormatter

/**
 * App-wide prayer-tick guard. Taps that need the user's confirmation are
 * queued in [pending] for a dialog to resolve.
 */
object TickCheck {
    class Request(val day: LocalDate, val prayer: String, val onDone: () -> Unit)

    /**
     * Holds one request at a time, so a second tap before it is resolved replaces the first, and
     * composables that read it recompose when it changes.
     */
    val pending: MutableState<Request?> = mutableStateOf(null)

    /**
     * User tapped prayer [prayer] on [day]. An already-ticked prayer is
     * unticked directly, a made-up mark is cleared directly; otherwise a
     * [Request] is queued in [pending].
     */
    fun tap(ctx: Context, day: LocalDate, prayer: String, onDone: () -> Unit) {
        /**
         * The checks run in this order, so a prayer that is both ticked and made up is only
         * unticked.
         */
        when {
            // Already ticked → untick instantly.
            Tracker.prayed(ctx, day, prayer) -> {
                Tracker.toggle(ctx, day, prayer)
                onDone()
            }
            // Marked as made up → clear the mark instantly.
            Reminders.madeUp(ctx, day, prayer) -> {
                Reminders.setMadeUp(ctx, day, prayer, false)
                onDone()
            }
            else -> pending.value = Request(day, prayer, onDone)
        }
    }

    /**
     * The prayer's own time window: its listed start to its listed end
     * (Isha runs to tomorrow's Fajr). Null if times can't be computed.
     */
    suspend fun window(ctx: Context, date: LocalDate, prayer: String): Pair<ZonedDateTime, ZonedDateTime>? =
        runCatching {
            val s = AppSettings.load(ctx)
            val windows = Reminders.windows(ctx, s, date)
            // first, and getValue below, throw when the prayer is missing, and runCatching turns
            // that into null.
            val w = windows.first { it.prayer == prayer }
            val end = if (prayer == "Isha") PrayerTimes.forDay(ctx, s, date.plusDays(1)).getValue("Fajr")
                      else w.end
            w.start to end
        }.getOrNull()
}

/*
 * Shows a dialog when a prayer tick is pending and uses the prayer's time window to decide whether
 * to tick it at once, warn that it is too early, or ask whether a late tick was prayed on time.
 * TickCheckDialog reads TickCheck.pending and works out the window once per request in a
 * LaunchedEffect. It stores an "early" or "late" verdict in remembered state and draws nothing
 * until that verdict exists. Every exit clears TickCheck.pending, which removes the dialog on the
 * next recomposition, and every path that records something calls req.onDone first.
 */

@Composable
fun TickCheckDialog() {
    // With no pending request the composable emits nothing.
    val req = TickCheck.pending.value ?: return
    val ctx = LocalContext.current
    // "early" when before window start, "late" when after window end
    var state by remember(req) { mutableStateOf<Triple<String, ZonedDateTime, ZonedDateTime>?>(null) }

    // Keyed on req, so a new request reruns the check. A null window ticks at once. A time inside
    // the window, with the end counted as inside, also ticks at once. Example: with a window of
    // 13:00–16:30, a tick at 16:30 is recorded directly, while one at 16:31 gives "late".
    androidx.compose.runtime.LaunchedEffect(req) {
        val w = TickCheck.window(ctx, req.day, req.prayer)
        val now = ZonedDateTime.now()
        if (w == null) { Tracker.toggle(ctx, req.day, req.prayer); req.onDone(); TickCheck.pending.value = null }
        else if (now.isBefore(w.first)) state = Triple("early", w.first, w.second)
        else if (!now.isAfter(w.second)) { Tracker.toggle(ctx, req.day, req.prayer); req.onDone(); TickCheck.pending.value = null }
        else state = Triple("late", w.first, w.second)
    }

    // Nothing is drawn until the effect sets a verdict, and nothing is drawn at all when it ticked
    // directly.
    val st = state ?: return
    val name = prayerLabel(req.prayer, req.day)
    val fmt = DateTimeFormatter.ofPattern("h:mm a")
    fun close() { TickCheck.pending.value = null }
    androidx.compose.ui.window.Dialog(onDismissRequest = { close() }) {
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(22.dp), color = Color.White
        ) {
            androidx.compose.foundation.layout.Column(
                Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // In the early case, OK only closes, while the second choice still toggles the
                // tick.
                if (st.first == "early") {
                    Text("$name hasn't started yet", color = navyDeep, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    Text("Its time begins at ${st.second.format(fmt)}. A prayer only counts once its time has come in.",
                        color = navy, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
                    Choice("OK", true) { close() }
                    Choice("Tick it anyway", false) { Tracker.toggle(ctx, req.day, req.prayer); req.onDone(); close() }
                } else {
                    Text("Was $name prayed on time?", color = navyDeep, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    // The date is added only when neither the requested day nor the window's end
                    // falls on today. A window that ends today shows just the end time.
                    val dayLabel = if (req.day != LocalDate.now() && st.third.toLocalDate() != LocalDate.now())
                        "was ${st.second.format(fmt)} – ${st.third.format(fmt)} on ${req.day.format(DateTimeFormatter.ofPattern("EEE d MMM"))}"
                    else "ended at ${st.third.format(fmt)}"
                    Text("$name time $dayLabel.", color = navy, fontSize = 14.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
                    Choice("Yes – prayed within its time", true) { Tracker.toggle(ctx, req.day, req.prayer); req.onDone(); close() }
                    // A qada answer marks the prayer as made up through Reminders instead of
                    // toggling it in Tracker.
                    Choice("No – I made it up later (qada)", false) { Reminders.setMadeUp(ctx, req.day, req.prayer, true); req.onDone(); close() }
                    Text("Made-up prayers show in gold and don't count as on time.", color = muted,
                        fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
                    // Cancel closes without recording anything or calling onDone.
                    Text("Cancel", color = navy, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { close() }.padding(top = 10.dp))
                }
            }
        }
    }
}

/**
 * A primary choice has a gold fill and border; otherwise it is white with a line border. Clipping
 * before background keeps the fill inside the rounded corners.
 */
@Composable
private fun Choice(text: String, primary: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(top = 10.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .background(if (primary) gold else Color.White)
            .border(1.dp, if (primary) gold else line, androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .clickable { onClick() }.padding(vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}
