/*
 * Draws a tappable card in the More grid with a gear icon, a bold title over a one-line summary,
 * and a chevron. The click lambda is remembered against open, so recompositions reuse the same
 * handler until a different callback is passed in.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// "Settings" entry in the "More" grid; tapping it opens screen index 4.
@Composable
internal fun LazyGridItemScope.MoreSettingsItem(open: (Int) -> Unit) {
    // Modifier order matters here. Clip comes before background and clickable so the fill and the
    // ripple stay inside the 16dp corners. The 14dp padding comes after clickable, so taps on the
    // padding also register.
    Row(
        Modifier.padding(top = 10.dp).fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE9E2D3), RoundedCornerShape(16.dp))
            .clickable(onClick = remember(open) { { open(4) } }).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcons.gear, null, Modifier.size(22.dp), tint = Sub)
        // weight(1f) gives the text column all the width left between the two icons, which pushes
        // the chevron to the far edge.
        Column(
            Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text("Settings", color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Location, Adhan and alarms, reminders, account",
                color = Sub, fontSize = 12.sp)
        }
        // The -90 degree rotation turns the chevron to point sideways.
        Icon(AppIcons.chevron, null, Modifier.size(20.dp).rotate(-90f),
            tint = Color(0xFF9AA3B2))
    }
}
