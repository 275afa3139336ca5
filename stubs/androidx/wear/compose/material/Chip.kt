/*
 * Stands in for Wear Compose Material's Chip, ChipDefaults and ChipColors
 * (androidx.wear.compose.material), built on Compose foundation: a pill-shaped button holding a label
 * row and an optional secondary label row.
 */
package androidx.wear.compose.material

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class ChipColors internal constructor(internal val backgroundColor: Color, internal val contentColor: Color)

object ChipDefaults {
    /**
     * These defaults are fixed colours, whereas the library's primary and secondary chip colours
     * come from MaterialTheme.
     */
    @Composable
    fun primaryChipColors(backgroundColor: Color = Color(0xFFAECBFA), contentColor: Color = Color(0xFF202124)) =
        ChipColors(backgroundColor, contentColor)

    @Composable
    fun secondaryChipColors() = ChipColors(Color(0xFF303133), Color.White)
}

@Composable
fun Chip(
    onClick: () -> Unit,
    label: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    secondaryLabel: (@Composable RowScope.() -> Unit)? = null,
    colors: ChipColors = ChipDefaults.primaryChipColors()
) {
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
        Column(
            modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp)).background(colors.backgroundColor)
                .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, content = label)
            if (secondaryLabel != null) Row(verticalAlignment = Alignment.CenterVertically, content = secondaryLabel)
        }
    }
}
