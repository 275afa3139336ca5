/*
 * Shared Compose state naming the open More section, starting with none (null).
 */
package com.draverio.smartazan

import androidx.compose.runtime.mutableStateOf

object MoreSections {
    val open = mutableStateOf<String?>(null)   // key of the open More section
}
