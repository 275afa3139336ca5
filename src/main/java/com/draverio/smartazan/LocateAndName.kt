/*
 * Fetches a device location, looks up a place name for it off the main thread, then puts a new
 * saved entry into Compose state.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets the device location and reverse-geocodes a name for it, falling back to
 * "My mosque" when the name has no letters, then stores it in [editing] as a new
 * entry. Shows a message instead when no location is available.
 */
internal suspend fun locateAndName(
    ctx: Context,
    locating: MutableState<Boolean>,
    message: MutableState<String?>,
    isNew: MutableState<Boolean>,
    editing: MutableState<Quiet.Saved?>,
) {
    val loc = deviceLocation(ctx)
    // Clears the locating flag on both paths, including the early return below.
    locating.value = false
    if (loc == null) {
        message.value = "Couldn't find your location. Turn on location and try again."
        return
    }
    // Geocoding blocks, so it runs on the IO dispatcher.
    val name = withContext(Dispatchers.IO) { featureNameAt(ctx, loc) }
    isNew.value = true
    // Example: a resolved name of "123" has no letters and becomes "My mosque".
    editing.value = Quiet.Saved(
        name?.takeIf { it.any(Char::isLetter) } ?: "My mosque",
        loc.latitude, loc.longitude,
    )
}
