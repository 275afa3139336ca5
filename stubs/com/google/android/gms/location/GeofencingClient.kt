// Stands in for Play services' GeofencingClient (com.google.android.gms.location).
// The registered fences are kept per request id with the PendingIntent they report to (a test reads
// them through GeofencingClient.fences). Location services' part is played by moveTo: it puts the
// device at a place and sends an enter or exit to each fence whose side it crosses. Every call
// completes at once.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor(private val ctx: Context) {
    /**
     * No location permission is checked and no fence limit applies here, unlike Play services,
     * which fails without location permission or past 100 fences per app.
     */
    fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void?> {
        val entered = synchronized(held) {
            request.geofences.filter { f ->
                held[f.requestId] = Held(f, intent)
                // Until moveTo sets a place, no fence counts as inside, so no initial enter is
                // sent.
                val now = here?.let { f.contains(it) } == true
                if (now) inside += f.requestId else inside -= f.requestId
                now
            }
        }
        if (request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0)
            send(ctx, intent, Geofence.GEOFENCE_TRANSITION_ENTER, entered, here)
        return Tasks.forResult(null)
    }

    fun removeGeofences(intent: PendingIntent): Task<Void?> {
        synchronized(held) {
            held.values.filter { it.intent == intent }.forEach { held -= it.fence.requestId; inside -= it.fence.requestId }
        }
        return Tasks.forResult(null)
    }

    companion object {
        private class Held(val fence: Geofence, val intent: PendingIntent)

        private val held = linkedMapOf<String, Held>()
        private val inside = mutableSetOf<String>()
        private var here: Location? = null

        val fences: List<Geofence> get() = synchronized(held) { held.values.map { it.fence } }

        internal fun fence(id: String): Geofence? = synchronized(held) { held[id]?.fence }

        fun moveTo(ctx: Context, location: Location) {
            val crossed = synchronized(held) {
                here = location
                held.values.mapNotNull { h ->
                    val id = h.fence.requestId
                    val now = h.fence.contains(location)
                    if (now == (id in inside)) return@mapNotNull null
                    if (now) inside += id else inside -= id
                    h to if (now) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                }
            }
            crossed.groupBy { it.first.intent to it.second }.forEach { (key, list) ->
                send(ctx, key.first, key.second, list.map { it.first.fence }, location)
            }
        }

        private fun send(ctx: Context, intent: PendingIntent, transition: Int, fences: List<Geofence>, at: Location?) {
            val hit = fences.filter { it.transitionTypes and transition != 0 }
            if (hit.isEmpty()) return
            val extras = Intent().putExtra(GeofencingEvent.TRANSITION, transition)
                .putExtra(GeofencingEvent.IDS, hit.map { it.requestId }.toTypedArray())
            at?.let { extras.putExtra(GeofencingEvent.LOCATION, it) }
            intent.send(ctx.applicationContext, 0, extras)
        }
    }
}
