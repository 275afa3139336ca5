/*
 * Builds a centred caption that joins the day's Hijri date and the place name from State with a
 * middle dot.
 */
package com.draverio.deen360.wear

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Text

internal class HijriPlaceItem(private val today: Day, private val ctx: Context) {
    @Composable
    operator fun invoke(
        item: ScalingLazyListItemScope
    ) {
        // Blank parts are dropped before joining, so no stray separator appears. For example, a
        // Hijri string "12 Rajab" with a blank place gives just "12 Rajab", and if both are blank
        // the Text still renders, with nothing in it.
        val s = listOf(
            today.hijri,
            State.place(ctx)
        ).filter { it.isNotBlank() }.joinToString(" · ")
        Text(
            s,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color(0xFF94A3B8),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
