/*
 * Renders the day's sunrise time as a small grey text row in a scaling lazy list, and draws
 * nothing when the day has no sunrise entry.
 */
package com.draverio.deen360.wear

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Text

internal class SunriseItem(private val today: Day) {
    @Composable
    operator fun invoke(
        item: ScalingLazyListItemScope
    ) {
        // A missing "Sunrise" key gives null, so the row is skipped rather than showing an empty
        // label.
        val sr = today.times["Sunrise"]
        if (sr != null) Text(
            "Sunrise " + sr.format(TIME),
            color = Color(0xFF94A3B8),
            fontSize = 12.sp
        )
    }
}
