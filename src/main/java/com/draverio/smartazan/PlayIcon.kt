/*
 * Draws a 22dp orange play icon whose accessibility description is "Play " followed by name.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayIcon(name: String) = Icon(
    AppIcons.play,
    "Play $name",
    Modifier.size(22.dp),
    tint = orange
)
