/*
 * Renders a full-width "New playlist" tile inside a lazy list, as a function object taking a
 * LazyItemScope. Tapping it sets the shared naming flag to true, and whoever holds that state
 * decides what happens next. The text colour and border colour come from package-level values.
 */
package com.draverio.smartazan

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// "+ New playlist" tile. Tapping it switches the naming state on.
internal class PlaylistNewItem(
    private val naming: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters here. The outer 12/8 dp padding acts as a margin outside the
        // border. Clipping before clickable keeps the ripple inside the rounded shape. The inner
        // 14 dp padding comes after clickable, so that space is still tappable.
        Text("＋ New playlist", modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(14.dp)).border(1.5.dp, gold, RoundedCornerShape(14.dp)).clickable { naming.value = true }.padding(14.dp), color = GoldText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}
