// Stands in for Play services' GeofencingEvent (com.google.android.gms.location): reads back the
// transition that the GeofencingClient stand-in put into the fences' PendingIntent.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

class GeofencingEvent private constructor(
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
    val triggeringLocation: Location?,
) {
    /** The stand-in's location services never fail, so an event it sends carries no error. */
    fun hasError() = false

    companion object {
        internal const val TRANSITION = "gms.location.geofence.transition"
        internal const val IDS = "gms.location.geofence.ids"
        internal const val LOCATION = "gms.location.geofence.location"

        /** Null for an intent that does not carry a geofence transition. */
        @Suppress("DEPRECATION")
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(TRANSITION)) return null
            val fences = intent.getStringArrayExtra(IDS).orEmpty().map { id ->
                GeofencingClient.fence(id) ?: Geofence.Builder().setRequestId(id).build()
            }
            return GeofencingEvent(intent.getIntExtra(TRANSITION, -1), fences, intent.getParcelableExtra(LOCATION))
        }
    }
}
