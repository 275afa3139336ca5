/*
 * Draws one tile of a feature grid, taking the Feature at the given index from the list. The
 * feature's page number picks both its colour pair and its icon, and a tap passes that page number
 * to the open callback.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One tile of the "More" grid: a coloured round icon with the feature's label below it.
@Composable
internal fun LazyGridItemScope.MoreScreenItem(
    items: List<Feature>,
    open: (Int) -> Unit,
    index: Int
) {
    // The index must be within the list's bounds, or this lookup throws.
    val f = items[index]
    // The pair is split into a foreground used to tint the icon and a background used to fill the
    // circle.
    val (fg, bg) = featureColor(f.page)
    // Clipping before clickable keeps the tap ripple inside the rounded corners, and padding after
    // clickable keeps the padded area tappable.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(14.dp))
            .clickable { open(f.page) }
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            // Page 22 uses its own multi-coloured drawable instead of a tinted vector icon
            if (f.page == 22) {
                // Color.Unspecified keeps the drawable's own colours, and the icon is slightly
                // larger at 28dp.
                Icon(
                    painterResource(R.drawable.ic_kaaba_color), f.label,
                    Modifier.size(28.dp), tint = Color.Unspecified
                )
            } else {
                Icon(f.icon, f.label, Modifier.size(24.dp), tint = fg)
            }
        }
        // The label is capped at two lines, so longer text is cut off.
        Text(
            f.label, color = navyDeep, fontSize = 11.sp, textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier.padding(top = 5.dp)
        )
    }
}

// Icon colour and its pale circle for a feature's page.
internal fun featureColor(page: Int): Pair<Color, Color> {
    val fg = Color(when (page) {
        2, 25 -> 0xFF0E7C93
        9, 21 -> 0xFF4757C4
        10, 24 -> 0xFF2E7D6B
        5, 6, 11 -> 0xFF12895F
        12, 17, 22 -> 0xFF8C6D24
        13 -> 0xFFB7791F
        14 -> 0xFF2B4A8C
        else -> 0xFF0B1630
    })
    return fg to fg.copy(alpha = 0.12f)
}
