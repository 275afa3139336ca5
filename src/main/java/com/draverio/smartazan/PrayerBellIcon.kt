/*
 * Shows a per-prayer Adhan icon: a gold bell when enabled, otherwise the bellOff icon in pale
 * gray, with a matching screen-reader description.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PrayerBellIcon(p: PrayerSetting) = Icon(
    if (p.enabled) AppIcons.bell else AppIcons.bellOff,
    if (p.enabled) "Adhan on" else "Adhan off",
    Modifier.size(20.dp),
    tint = if (p.enabled) gold else Color(0xFFCBD5E1)
)
