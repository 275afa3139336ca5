/*
 * Gets a metal's price per troy ounce for a symbol from gold-api.com on the IO dispatcher and
 * converts it to grams; any thrown error, including bad JSON, gives null.
 */
package com.draverio.smartazan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Live price in USD per gram, or null if it can't be fetched. */
private object Metals {
    suspend fun usdPerGram(symbol: String): Double? = withContext(Dispatchers.IO) {
        try {
            val o = JSONObject(PrayerTimes.httpGet("https://api.gold-api.com/price/$symbol", 8_000))
            // For example, 3110.34768 per ounce becomes 100.0 per gram.
            o.getDouble("price") / 31.1034768   // USD per troy oz → USD per gram
        } catch (_: Throwable) { null }
    }
}
