/*
 * Renders a Compose counter card whose whole surface forwards taps, together with every state
 * holder it was given, to tap. The card keeps no state of its own apart from a remembered
 * interaction source. It only reads count, target, done, sequence and current, so each change tap
 * makes to those holders recomposes the texts, bead string, counter and progress bar. The shift
 * animatable drives the bead offset, and showVirtue opens or closes the virtue panel.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Tap anywhere on this card to count. Shows the current dhikr's texts, the
 *  bead string, the counter and the progress toward the target. */
class TasbihCardContent(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val shift: Animatable<Float, AnimationVector1D>,
    private val count: MutableIntState,
    private val current: MutableState<Dhikr>,
    private val total: MutableState<Long>,
    private val target: MutableIntState,
    private val haptics: MutableState<Boolean>,
    private val done: MutableState<Boolean>,
    private val sequence: MutableState<Boolean>,
    private val showVirtue: MutableState<Boolean>,
) {
    /**
     * The state holders are read during composition, so any write to them, from tap or elsewhere,
     * redraws this card.
     */
    @Composable operator fun invoke() {
        // It is remembered so the same source survives recomposition, and with indication set to
        // null the card-wide click shows no ripple.
        val interaction = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable(interactionSource = interaction, indication = null, onClick = {
                    tap(ctx, scope, count, current, total, target, haptics, shift, done, sequence)
                }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The dhikr's transliteration, Arabic text and meaning.
            Text(current.value.translit, color = navy, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 18.dp))
            Text(current.value.arabic, color = navyDeep, fontSize = 34.sp,
                lineHeight = 52.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            Text(current.value.meaning, color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp))
            // The dhikr's virtue, revealed on tap.
            if (current.value.virtue.isNotBlank()) {
                // The flag is read once so that the label and the AnimatedVisibility below agree
                // within a single composition.
                val show = showVirtue.value
                // This inner clickable takes the tap for itself, so toggling the virtue flips
                // showVirtue without reaching the card's counting click.
                Text(if (show) "Hide virtue" else "Virtue ›", color = gold,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp)
                        .clickable { showVirtue.value = !showVirtue.value })
                // The virtue detail slides in and out with an animation instead of appearing or
                // vanishing abruptly.
                AnimatedVisibility(show) { VirtueDetail(current) }
            }

            // Bead string, sliding with the shift animation.
            Beads(shift.value, Modifier.fillMaxWidth().height(150.dp).padding(top = 6.dp))

            // A target of zero or less is treated as counting with no limit.
            Text(if (target.intValue > 0) "Target  " + target.intValue else "No target", color = muted, fontSize = 13.sp)

            // The counter shows the position within the current round. With target 33, a count of
            // 40 shows 7, and an exact multiple such as 66 shows 33 rather than 0, so a finished
            // round reads full. A count of 0 shows 0, and with no target the raw count is shown.
            val rem = if (target.intValue > 0 && count.intValue > 0 && count.intValue % target.intValue == 0) target.intValue
                      else if (target.intValue > 0) count.intValue % target.intValue else count.intValue
            Text(rem.toString(), color = if (done.value) emerald else navyDeep, fontSize = 64.sp, fontWeight = FontWeight.ExtraBold)
            if (target.intValue > 0) {
                // The target > 0 guard means this division never divides by zero. With rem 33 of
                // target 33, the bar animates over 200 ms to 1.0.
                val frac by animateFloatAsState(targetValue = rem.toFloat() / target.intValue, animationSpec = tween(200), label = "p")
                LinearProgressIndicator(progress = { frac }, modifier = Modifier.width(180.dp).height(5.dp).clip(RoundedCornerShape(50)),
                    color = if (done.value) emerald else gold, trackColor = line)
            }
            // Whole sequence completed, ending on its last dhikr.
            val finishedSet = done.value && sequence.value && current.value.id == SEQUENCE.last()
            // The cases are tested in order, and finishedSet implies done, so it must come before
            // the plain done case.
            Text(
                when {
                    finishedSet -> "Completed – may Allah accept it"
                    done.value -> "Completed ✓"
                    // This is reached only while done is false. A count of 33 with target 33 reads
                    // Round 2, since integer division gives the rounds already finished.
                    count.intValue >= target.intValue && target.intValue > 0 -> "Round ${count.intValue / target.intValue + 1}"
                    else -> "Tap anywhere on the card"
                },
                color = if (done.value) emerald else muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            )
        }
    }
}
