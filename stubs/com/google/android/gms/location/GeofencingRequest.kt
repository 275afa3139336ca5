// Stands in for Play services' GeofencingRequest (com.google.android.gms.location): the fences to
// add and whether those already around the device report an enter at once.
package com.google.android.gms.location

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val fences = mutableListOf<Geofence>()
        private var trigger = 0
        fun setInitialTrigger(trigger: Int) = apply { this.trigger = trigger }
        fun addGeofences(list: List<Geofence>) = apply { fences += list }
        fun build() = GeofencingRequest(fences.toList(), trigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}
