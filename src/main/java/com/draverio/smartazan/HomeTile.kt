package com.draverio.smartazan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Entry with label, icon, foreground/background colours and target view.
internal data class HomeTile(
    val label: String,
    val icon: ImageVector,
    val fg: Color,
    val bg: Color,
    val to: QView
)
