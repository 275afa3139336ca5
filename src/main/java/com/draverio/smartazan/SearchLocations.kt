/*
 * Turns a free-text place query into labelled coordinates, trying the device geocoder first and a
 * network lookup only when that yields nothing. Every failure is absorbed into an empty list.
 */
package com.draverio.smartazan

import android.content.Context
import android.location.Geocoder
import java.util.Locale

internal suspend fun searchPlaces(ctx: Context, query: String, settings: AppSettings): List<Triple<String, Double, Double>> {
    // 1. On-device geocoder first.
    val device = runCatching {
        // Asks for at most five matches, and a null result or thrown error becomes an empty list.
        val addrs = Geocoder(ctx, Locale.getDefault()).getFromLocationName(query, 5) ?: emptyList()
        addrs.map { a ->
            val label = listOfNotNull(a.locality ?: a.subAdminArea ?: a.featureName, a.adminArea, a.countryName)
                .distinct().joinToString(", ").ifBlank { a.getAddressLine(0) ?: query }
            Triple(label, a.latitude, a.longitude)
        }
    }.getOrDefault(emptyList())
    // Results with the same label collapse, keeping the first.
    if (device.isNotEmpty()) return device.distinctBy { it.first }

    // 2. Fallback: resolve the query through PrayerTimes.resolveAddress.
    val remote = runCatching {
        // The current calculation method and school are passed along, and any failure here yields
        // an empty result.
        val (lat, lng) = PrayerTimes.resolveAddress(query, settings.method, settings.school)
        listOf(Triple(query, lat, lng))
    }.getOrDefault(emptyList())
    // The single remote hit is labelled with the raw query text.
    return remote
        .distinctBy { it.first }
}
