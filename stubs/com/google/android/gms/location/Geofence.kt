// Stands in for Play services' Geofence (com.google.android.gms.location): a circular region
// with the transitions it reports, made by its Builder.
package com.google.android.gms.location

import android.location.Location

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long,
    val transitionTypes: Int,
    val notificationResponsiveness: Int,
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
        private var expiration = NEVER_EXPIRE
        private var transitions = 0
        private var responsiveness = 0
        fun setRequestId(id: String) = apply { this.id = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { lat = latitude; lon = longitude; this.radius = radius }
        fun setExpirationDuration(ms: Long) = apply { expiration = ms }
        fun setTransitionTypes(types: Int) = apply { transitions = types }
        fun setNotificationResponsiveness(ms: Int) = apply { responsiveness = ms }
        fun build() = Geofence(id, lat, lon, radius, expiration, transitions, responsiveness)
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
    }
}
