/*
 * Draws one week of prayer status and lets the user move between weeks and pick a day. The caller
 * owns the three state holders: writing weekStart or selected triggers recomposition, and bumping
 * version discards the remembered masks so they are read again. For each day, Tracker.mask gives
 * an on-time bitmask, and Reminders.madeUp fills in a separate qada bitmask. Together they set the
 * cell background and the colours of its five dots.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Personal prayer tracker: a 7-day week strip with chevron navigation (future
 * weeks are blocked). Each day shows five dots below the date — on time, made
 * up (qada) or not yet. Tapping a day that isn't in the future selects it.
 */
internal class PersonalTrackerContent(
    private val weekStart: androidx.compose.runtime.MutableState<LocalDate>,
    private val selected: androidx.compose.runtime.MutableState<LocalDate>,
    private val version: androidx.compose.runtime.MutableIntState,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Header: ‹ month of the selected day ›
            Row(verticalAlignment = Alignment.CenterVertically) {
                // There is no lower bound on going back. Changing weekStart never changes
                // selected, so the header can name a month the visible week does not show.
                Box(Modifier.size(32.dp).clip(CircleShape).clickable { weekStart.value = weekStart.value.minusWeeks(1) },
                    contentAlignment = Alignment.Center) {
                    Icon(AppIcons.chevron, "Previous week", Modifier.size(20.dp).rotate(90f), tint = navy)
                }
                Text(selected.value.format(MONTH_FMT), Modifier.weight(1f), fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, color = navy)
                // LocalDate.now() is read on each composition and uses the default zone. For
                // example, if today is a Wednesday and weekStart is this Monday, next Monday is
                // after today and navigation is blocked; from last Monday it is allowed.
                val nextOk = weekStart.value.plusWeeks(1) <= LocalDate.now()   // no future weeks
                Box(Modifier.size(32.dp).clip(CircleShape).clickable(enabled = nextOk) { weekStart.value = weekStart.value.plusWeeks(1) },
                    contentAlignment = Alignment.Center) {
                    // The tint drops to line when the click is disabled, so the disabled state is
                    // visible.
                    Icon(AppIcons.chevron, "Next week", Modifier.size(20.dp).rotate(-90f), tint = if (nextOk) navy else line)
                }
            }

            // 7-day week strip
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                for (i in 0..6) {
                    // The seven days run from weekStart whatever weekday it is. In the current
                    // week, the later days can be in the future.
                    val d = weekStart.value.plusDays(i.toLong())
                    // Cached per date and data version.
                    val mask = remember(d, version.intValue) { Tracker.mask(ctx, d) }
                    // Prayers not done on time but made up later.
                    val qadaMask = remember(d, version.intValue) {
                        // Only prayers missing from mask are checked, so madeUp is never called
                        // for an on-time prayer. As a result, q never shares a bit with mask.
                        var q = 0
                        // Bit j of both masks matches index j in PRAYERS.
                        PRAYERS.forEachIndexed { j, n ->
                            if (mask and (1 shl j) == 0 && Reminders.madeUp(ctx, d, n)) q = q or (1 shl j)
                        }
                        q
                    }
                    // For example, mask 0b10111 with qadaMask 0b01000 gives 0b11111, so the day
                    // counts as done. A mask missing bit 3 with no qada does not.
                    val allDone = (mask or qadaMask) == 0b11111   // all five covered (on time OR qada)
                    val isSel = d == selected.value
                    // Future days are disabled below and their date is drawn in line.
                    val future = d.isAfter(LocalDate.now())
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(when {
                                // Selection takes precedence, so a selected day never shows the
                                // completion colours.
                                isSel -> navyDeep
                                // Any made-up prayer turns a completed day gold. The green
                                // background appears only when all five were on time.
                                allDone -> if (qadaMask != 0) goldSoft else Color(0xFFE3F2EC)   // day fully covered
                                else -> Color.Transparent
                            })
                            .clickable(enabled = !future) { selected.value = d }
                            .padding(vertical = 6.dp, horizontal = 0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Day name
                        Text(d.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() },
                            color = if (isSel) gold else muted, fontSize = 11.sp)
                        // Date
                        Text(d.format(DAY_NUM), color = if (isSel) Color.White else if (future) line else navy,
                            fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // One dot per prayer.
                        Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(1.5.dp), verticalAlignment = Alignment.Top) {
                            // Bits 0..4 match the five-bit check in allDone.
                            for (bit in 0..4) {
                                Box(Modifier.size(4.dp).background(when {
                                    // Because the two masks never overlap, each dot matches
                                    // exactly one branch. The selected cell uses a lighter green
                                    // on its navy background.
                                    mask and (1 shl bit) != 0 -> if (isSel) Color(0xFF4ADE9A) else emerald
                                    qadaMask and (1 shl bit) != 0 -> gold
                                    else -> if (isSel) Color(0x33FFFFFF) else line
                                }, CircleShape))
                            }
                        }
                    }
                }
            }
            // Legend
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The legend colours match the dots on unselected days only. Selected cells use
                // other shades.
                Box(Modifier.size(7.dp).background(emerald, CircleShape)); Text("  On time", color = muted, fontSize = 12.5.sp)
                Box(Modifier.padding(start = 14.dp).size(7.dp).background(gold, CircleShape)); Text("  Made up (qada)", color = muted, fontSize = 12.5.sp)
                Box(Modifier.padding(start = 14.dp).size(7.dp).background(line, CircleShape)); Text("  Not yet", color = muted, fontSize = 12.5.sp)
            }
        }
    }
}
