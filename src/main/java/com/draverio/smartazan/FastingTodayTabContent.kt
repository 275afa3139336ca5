/*
 * Shows today's fasting summary: the date with its Hijri text, the suhur (Fajr) and iftar
 * (Maghrib) times, the fast length, a progress bar and a countdown line. It reads the day's times
 * from the shared `day` state and the clock from `now`. Both are owned by the caller, so when
 * either changes, recomposition redraws the bar and the countdown. Until times are loaded, it
 * shows only a message and stops early.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// ---- Today / fasting tab ----
@Composable
internal fun FastingTodayTabContent(
    today: LocalDate,
    ctx: Context,
    settings: AppSettings,
    formatter: DateTimeFormatter,
    day: MutableState<PrayerTimes.DayInfo?>,
    now: MutableState<ZonedDateTime>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val todayStr = today.format(DateTimeFormatter.ofPattern("EEE d MMM"))
        val hijriStr = Fasting.hijriText(ctx, today)
        Text(text = "$todayStr · $hijriStr", color = gold, fontSize = 12.5f.sp)

        val info = day.value
        // With no times loaded, the message depends on whether a location is set, and
        // return@Column leaves the Column lambda so nothing below is drawn.
        if (info == null) {
            val msg = if (settings.hasLocation) "Loading today's times…"
            else "Set your location to see today's fasting times."
            Text(text = msg, modifier = Modifier.padding(top = 10.dp), color = Color.White, fontSize = 14.sp)
            return@Column
        }

        // Map.getValue throws if the key is absent, so "Fajr" and "Maghrib" must be present
        // whenever `day` holds a value, while "Imsak" is optional and its line is simply skipped
        // when missing.
        val suhur = info.times.getValue("Fajr")
        val iftar = info.times.getValue("Maghrib")
        val imsak = info.times["Imsak"]

        // Suhur / iftar row
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Suhur ends", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Text(text = suhur.format(formatter), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                if (imsak != null) {
                    Text(text = "Imsak ${imsak.format(formatter)}", color = Color.White.copy(alpha = 0.65f), fontSize = 11.sp)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(text = "Iftar", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Text(text = iftar.format(formatter), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                // toHours gives whole hours and toMinutesPart the 0–59 remainder, so a fast from
                // 04:30 to 19:45 reads "15 h 15 min fast".
                val fastLen = Duration.between(suhur, iftar)
                Text(
                    text = "${fastLen.toHours()} h ${fastLen.toMinutesPart()} min fast",
                    color = Color.White.copy(alpha = 0.65f), fontSize = 11.sp
                )
            }
        }

        // Fast progress bar + countdown
        val total = Duration.between(suhur, iftar).seconds.toFloat()
        // Clamping keeps elapsed at 0 before suhur and at total after iftar, so the bar stays
        // within 0–1; for a 15 h 15 min fast (54900 s), three hours in gives 10800 / 54900 ≈
        // 0.197.
        val elapsed = Duration.between(suhur, now.value).seconds.toFloat().coerceIn(0f, total)
        // The check avoids dividing by a zero total when suhur and iftar coincide.
        val progress = if (total > 0) elapsed / total else 0f

        // The outer Box is the faint track and gets its height from the inner bar, whose vertical
        // padding is its only content and so makes it 8 dp tall; fillMaxWidth(progress) sets the
        // gold fraction.
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.15f))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .background(gold)
                    .padding(vertical = 4.dp)
            )
        }

        // The cases are checked in time order: before suhur, then during the fast, then after
        // iftar, which is the else branch. The percentage is truncated, so 0.197 shows as 19%.
        val (badge, second) = when {
            now.value.isBefore(suhur) ->
                "Suhur – eat before ${suhur.format(formatter)}" to "Fast starts in ${dur(now.value, suhur)}"
            now.value.isBefore(iftar) ->
                "Fasting · ${(progress * 100).toInt()}%" to "Iftar in ${dur(now.value, iftar)}"
            else ->
                "Fast complete for today" to "Iftar was at ${iftar.format(formatter)}"
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the badge all the remaining width, which pushes the gold countdown
            // text to the row's right edge.
            Text(text = badge, modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            Text(text = second, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
