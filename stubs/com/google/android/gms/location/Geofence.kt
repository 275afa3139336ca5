// Stands in for Play services' Geofence (com.google.android.gms.location): a circular region
// with the transitions it reports, made by its Builder. Expiration and responsiveness are taken but
// not kept: the stand-in's fences last until removed and report at once.
package com.google.android.gms.location

import android.location.Location

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionTypes: Int,
) {
    internal fun contains(l: Location): Boolean {
        val d = FloatArray(1)
        Location.distanceBetween(latitude, longitude, l.latitude, l.longitude, d)
        return d[0] <= radius
    }

    class Builder {
        private var id = ""
        private var lat = 0.0
        private var lon = 0.0
        private var radius = 0f
        private var transitions = 0
        fun setRequestId(id: String) = apply { this.id = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { lat = latitude; lon = longitude; this.radius = radius }
        fun setExpirationDuration(ms: Long) = apply { }
        fun setTransitionTypes(types: Int) = apply { transitions = types }
        fun setNotificationResponsiveness(ms: Int) = apply { }
        fun build() = Geofence(id, lat, lon, radius, transitions)
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
    }
}
