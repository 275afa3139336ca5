/*
 * Handles a snooze broadcast by restarting AzanService for the prayer named in its "prayer" extra.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the azan service again for the snoozed prayer. */
class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val p = intent.getStringExtra("prayer") ?: return
        // Exceptions from starting the service are swallowed.
        runCatching { AzanService.start(ctx, p, false) }
    }
}
