/*
 * Turns typed text into address candidates with the platform Geocoder, reading the current text
 * from Compose state.
 */
package com.draverio.smartazan

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.compose.runtime.MutableState
import java.util.Locale

/** Geocode the typed text into up to 5 address suggestions; empty if none or on failure. */
internal fun searchAddresses(ctx: Context, query: MutableState<String>): List<Address> =
    runCatching {
        // Suppresses the deprecation warning for the blocking overload; any thrown exception
        // becomes null, then an empty list.
        @Suppress("DEPRECATION")
        Geocoder(ctx, Locale.getDefault()).getFromLocationName(query.value.trim(), 5)
    }.getOrNull().orEmpty()
