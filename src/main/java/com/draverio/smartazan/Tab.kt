/*
 * Describes one navigation tab: its page index, vector icon, label, accent colour and an optional
 * drawable resource.
 */
package com.draverio.smartazan

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(
    val page: Int,
    val icon: ImageVector,
    val label: String,
    val color: Color,
    @DrawableRes val drawable: Int? = null,
)
