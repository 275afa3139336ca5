/*
 * Broadcast receiver that refreshes the fasting state, then re-arms the fasting alarm.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Re-checks the fasting state and schedules the next alarm.
class FastingReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Failures are swallowed so the scheduling below always runs.
        runCatching { Fasting.check(ctx) }
        Fasting.schedule(ctx)
    }
}
