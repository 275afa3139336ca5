/*
 * Resolves a location to a place name with the platform Geocoder, requesting one match.
 */
package com.draverio.smartazan

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

/** Reverse-geocode a point to its feature name. Null if it can't be resolved. */
internal fun featureNameAt(ctx: Context, loc: Location): String? =
    runCatching {
        // A null or empty result list, or any exception, yields null.
        @Suppress("DEPRECATION")
        Geocoder(ctx, Locale.getDefault())
            .getFromLocation(loc.latitude, loc.longitude, 1)
            ?.firstOrNull()?.featureName
    }.getOrNull()
