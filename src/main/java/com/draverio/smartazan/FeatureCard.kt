package com.draverio.smartazan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds the data for one feature card, where page is the value that CardOpenAction passes to open
 * when the card is tapped.
 */
data class Card(
    val title: String,
    val status: String,
    val action: String,
    val icon: ImageVector,
    val from: Color,
    val to: Color,
    val page: Int,
)
