package com.draverio.smartazan

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import java.time.LocalDate

// Takes the watch's messages: a tick ("date|prayer[|qada]") is applied to the phone's log the way
// the watch applied it locally; a refresh request is answered with a fresh push.
class WearListener : WearableListenerService() {
    override fun onMessageReceived(messageEvent: MessageEvent) {
        when (messageEvent.path) {
            WearSync.PATH_REFRESH -> WearSync.push(this)
            WearSync.PATH_TICK -> {
                val parts = String(messageEvent.data, Charsets.UTF_8).split("|")
                val d = LocalDate.parse(parts[0]); val prayer = parts[1]
                when {
                    parts.getOrNull(2) == "qada" -> Reminders.setMadeUp(this, d, prayer, true)
                    Reminders.madeUp(this, d, prayer) -> Reminders.setMadeUp(this, d, prayer, false)
                    else -> Tracker.toggle(this, d, prayer)
                }
            }
        }
    }
}
