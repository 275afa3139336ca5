/*
 * Holds one feature entry made of a page number, an icon and a label.
 */
package com.draverio.smartazan

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Feature (val page: Int, val icon: ImageVector, val label: String)
