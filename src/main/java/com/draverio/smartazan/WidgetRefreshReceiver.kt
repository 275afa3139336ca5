/*
 * Runs Widgets.refresh on an IO coroutine for each broadcast, and keeps the broadcast open until
 * the refresh ends.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Refreshes the widgets in the background whenever a broadcast arrives.
 */
class WidgetRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync lets onReceive return while the coroutine works, and finish below releases the
        // broadcast.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                Widgets.refresh(ctx)
            } catch (_: Exception) {
                // A failed refresh is ignored; the broadcast is still completed below.
            } finally {
                // This is in finally, so the broadcast is released whether the refresh succeeds or
                // fails.
                pending.finish()
            }
        }
    }
}
