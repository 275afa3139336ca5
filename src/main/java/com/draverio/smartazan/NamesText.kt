/*
 * Fetches the Aladhan asmaAlHusna response on the IO dispatcher. A null from httpGet passes
 * through.
 */
package com.draverio.smartazan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun namesText(): String? = withContext(Dispatchers.IO) { PrayerTimes.httpGet("https://api.aladhan.com/v1/asmaAlHusna", 10_000) }
