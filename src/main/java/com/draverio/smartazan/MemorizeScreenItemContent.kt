/*
 * Draws the memorize controls as the body of one lazy-list item, reading and writing state it does
 * not own. The repeat chips write straight into the shared QuranAudio.repeat, so every reader of
 * that value sees the choice at once, while hide and reveal come from the caller. Reading these
 * states during composition makes the item redraw whenever any of them changes.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy-list item content for the memorize screen.
 *
 * Renders two things:
 *   1. Repeat-count selector (1× / 3× / 5× / 10× / ∞) that sets [QuranAudio.repeat];
 *      the value 0 stands for endless repeat and is shown as ∞.
 *   2. "Hide the words" toggle that drives [hide] and clears any temporary [reveal].
 */
internal class MemorizeScreenItemContent(
    private val hide: MutableState<Boolean>,
    private val reveal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            "Repeat each time",
            modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
            color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The list fixes the chip order from left to right, with 0 last; if repeat holds 3,
            // only the second chip is drawn as selected.
            listOf(1, 3, 5, 10, 0).forEach { n ->
                val selected = QuranAudio.repeat.intValue == n
                // Weight gives each of the five chips an equal share of the row. Clip comes before
                // background so the fill is rounded. Clickable comes before the inner padding so
                // the padded area also takes taps, while the outer 3 dp gap does not.
                Text(
                    if (n == 0) "∞" else "${n}×",
                    modifier = Modifier
                        .weight(1f)
                        .padding(3.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) navyDeep else Color.White)
                        .border(1.dp, Color(0xFFE2D8C2), RoundedCornerShape(12.dp))
                        .clickable { QuranAudio.repeat.intValue = n }
                        .padding(vertical = 9.dp),
                    color = if (selected) gold else Ink,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Full width lets the weighted label take the leftover space and push the switch to the
        // right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Hide the words", modifier = Modifier.weight(1f),
                color = Ink, fontSize = 13.sp,
            )
            // Only the checked colors are overridden; the unchecked look keeps the library
            // defaults.
            Switch(
                checked = hide.value,
                onCheckedChange = { hide.value = it; reveal.value = false },        // toggling clears any temp reveal
                colors = SwitchDefaults.colors(
                    checkedThumbColor = gold, checkedTrackColor = navyDeep,
                ),
            )
        }
    }
}
