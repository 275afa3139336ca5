/*
 * Per-prayer settings; by default disabled, zero offset, with stated sound names.
 */
package com.draverio.smartazan

data class PrayerSetting(
    val enabled: Boolean = false,
    val azan: String = "Azan.mp3",
    val offset: Int = 0,
    val sound: String = "azan",
    val chime: String = "soft_bell",
)
