package com.draverio.smartazan

import androidx.compose.ui.graphics.vector.ImageVector

// ---------- MORE TAB ----------

internal class MoreItem(val key: String?, val icon: ImageVector, val title: String, val text: String, val page: Int?)
