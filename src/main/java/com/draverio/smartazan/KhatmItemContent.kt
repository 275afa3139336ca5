/*
 * Renders the progress section of an active reading plan as a lazy-list item. It asks QuranStore
 * for today's status of plan p and turns the global positions into a count, a percentage and a bar
 * fraction. Its buttons either navigate through go or end the plan. Ending writes to the store
 * first and then sets planState to null, so state observers recompose with no plan.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * planState is shared with the caller and is written here only to clear the plan.
 */
internal class KhatmItemContent(
    private val ctx: Context,
    private val p: QuranStore.Plan,
    private val b: QuranData.Book,
    private val go: (QView) -> Unit,
    private val planState: MutableState<QuranStore.Plan?>
) {
    @Composable
    fun LazyItemScope.Content() {
        val t = QuranStore.planToday(ctx, p)
        // Counts ayahs read inside the plan, inclusive of both ends: with p.from = 1 and t.reached
        // = 99 this gives 99. A position before the plan start clamps to 0, and the count never
        // exceeds t.total.
        val reached = (t.reached - p.from + 1).coerceIn(0, t.total)
        // Splits the global target into surah and verse for the "Today" label below.
        val (ts, tv) = b.ref(t.target)
        val place = QuranStore.place(ctx)
        // 6235 is the last global ayah index, so reaching it completes the khatm
        val done = t.reached >= 6235

        // progress card
        Column(
            Modifier.fillMaxWidth().padding(top = 14.dp).clip(RoundedCornerShape(16.dp))
                .background(navyDeep).padding(16.dp)
        ) {
            // The day is capped at p.days, so once the plan overruns, the label keeps showing the
            // last planned day.
            Text(
                if (done) "Khatm complete – Alhamdulillah!"
                else "Day ${t.day.coerceAtMost(p.days)} of ${p.days}",
                color = gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            // Integer math rounds down: 99 * 100 / 6236 shows 1%.
            Text(
                "${reached * 100 / t.total}% read", color = Color.White,
                fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(6.dp)
                    .clip(RoundedCornerShape(3.dp)).background(Color.White.copy(0.15f))
            ) {
                // The inner bar's width fraction is reached / total, kept within 0..1 by the clamp
                // above.
                Box(
                    Modifier.fillMaxWidth(reached.toFloat() / t.total)
                        .height(6.dp).background(gold)
                )
            }
            if (!done) {
                // Zero or less means the reader is already at or past today's target.
                val todays = t.target - t.reached
                Text(
                    if (todays <= 0) "You're on track for today ✓"
                    else "Today: read up to ${b.surah(ts).name} $ts:$tv · about " +
                            (b.pageOfGlobal(t.target) - b.pageOfGlobal(t.reached.coerceAtLeast(0)))
                                .coerceAtLeast(1) + " pages",
                    color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp)
                )
                // This is shown alongside the target line once the day count passes the plan
                // length.
                if (t.day > p.days) Text(
                    "The planned days have passed – keep going, or start a new plan.",
                    color = gold, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        if (!done) {
            Text(
                "Continue reading",
                color = gold, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                    .clip(RoundedCornerShape(12.dp)).background(navyDeep)
                    .clickable { go(QView.Read(place?.s ?: 1, place?.v ?: 1, false)) }
                    .padding(vertical = 12.dp)
            )
        }
        Text(
            "End this plan", color = Color(0xFFB91C1C), fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp).clickable {
                // The store is cleared before the state is set to null, so the recomposition that
                // follows sees no plan.
                QuranStore.endPlan(ctx)
                planState.value = null
            }.padding(8.dp)
        )
    }
}
