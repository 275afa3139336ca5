/*
 * Holds the current and next prayer names with their zoned start times.
 */
package com.draverio.smartazan

import java.time.ZonedDateTime

internal data class PrayerNow(
    val current: String, val currentAt: ZonedDateTime,
    val next: String, val nextAt: ZonedDateTime,
)
