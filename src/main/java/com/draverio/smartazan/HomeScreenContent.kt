/*
 * Lays out the entries of FEATURES as a grid of tappable icon tiles, four per row, and passes a
 * tile's page value to open when it is tapped. Each tile shows a round gradient badge holding the
 * icon, with a one-line label beneath it. Every cell takes an equal share of its row's width, so
 * the columns line up across rows.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreenContent(open: (Int) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp)) {
        // chunked(4) splits the list into rows of at most four, so 10 entries give rows of 4, 4
        // and 2, and an empty list draws no rows.
        FEATURES.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // Each cell takes weight 1 of four. Clipping comes before clickable so the press
                // feedback follows the rounded corners.
                row.forEach { f ->
                    Column(modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { open(f.page) }
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(modifier = Modifier.size(54.dp)
                            .background(Brush.radialGradient(listOf(Color.White, goldSoft)), CircleShape)
                            .border(1.dp, gold.copy(0.3f), CircleShape), contentAlignment = Alignment.Center) {
                            // The content description is null, so the label below is the only text
                            // for the tile.
                            Icon(f.icon, null, Modifier.size(26.dp), tint = navyDeep)
                        }
                        Text(f.label, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            color = navy, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
                    }
                }
                // pad empty cells so rows align
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
