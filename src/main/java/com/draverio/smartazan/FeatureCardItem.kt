/*
 * Draws a fixed 236 by 158dp rounded white tile that, when tapped, calls the supplied open
 * callback with the fixed value 23 instead of any Card's page. A faint star pattern fills the tile
 * behind a column holding an icon badge, a bold title, a two-line summary and a link label pushed
 * to the bottom edge. The only state is the open callback given at construction. The caller must
 * supply a LazyItemScope, so invoke runs from a lazy list item's composable content.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class FeatureCardItem(
    private val open: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifier order matters here: clip comes before background and clickable, so the white
        // fill and the press feedback stay inside the 22dp rounded corners that the border also
        // traces.
        Box(
            modifier = Modifier
                .width(236.dp)
                .height(158.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .border(1.5.dp, gold, RoundedCornerShape(22.dp))
                .clickable { open(23) }
        ) {
            // Box stacks its children in declaration order, so this pattern is drawn first and
            // lies beneath the text column.
            StarPattern(
                modifier = Modifier.fillMaxSize(),
                color = gold,
                alpha = .10f,
                cell = 44f
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The badge is 40dp with 12dp corners, and contentAlignment centres the 22dp icon,
                // leaving (40 - 22) / 2 = 9dp on each side.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF3E8CC)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = AppIcons.grid,
                        contentDescription = null,
                        tint = GoldText,
                        modifier = Modifier.size(22.dp)
                    )
                }

                Text(
                    "More",
                    color = navyDeep,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 10.dp)
                )

                // With maxLines = 2, text beyond two lines is cut off rather than growing the
                // tile, whose height is fixed.
                Text(
                    "Dua, Azkar, Tasbih, Mosques, Hijri, Zakat, Hajj, Learn and more",
                    color = muted,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    maxLines = 2
                )

                // Weight 1f takes all leftover column height, pushing the label below down to the
                // bottom padding edge.
                Spacer(Modifier.weight(1f))

                Text(
                    "See everything  ›",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = GoldText
                )
            }
        }
    }
}
