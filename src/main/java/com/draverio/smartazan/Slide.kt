/*
 * Holds the icon, titles, body and bullet points of one slide.
 */
package com.draverio.smartazan

import androidx.compose.ui.graphics.vector.ImageVector

internal class Slide(val icon: ImageVector, val title: String, val arabic: String, val body: String, val points: List<String>)
