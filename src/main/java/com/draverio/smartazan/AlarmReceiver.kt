/*
 * Turns an alarm broadcast into one of two actions: it either starts AzanService for the named
 * prayer, or it asks Scheduler to arm the next alarm on an IO coroutine kept alive through
 * goAsync.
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
 * Receives scheduled Azan alarms. A fresh Azan alarm starts AzanService; any other
 * broadcast (or a stale alarm, or a failed start) re-arms the next alarm instead.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val prayer = intent.getStringExtra("prayer")

        // Start the Azan service only for an Azan action with a prayer that fired
        // within the last three minutes.
        val firedNow = Scheduler.isAzanAction(intent.action) &&
            prayer != null && (System.currentTimeMillis() - intent.getLongExtra("at", 0L)) < 3 * 60_000L
        // A missing "at" extra reads as 0, which makes the age huge and firedNow false; an alarm
        // 200,000 ms old also fails the 180,000 ms window.
        if (firedNow) {
            // The return skips rescheduling; if the start throws, control falls through to the
            // rearm path.
            try { AzanService.start(ctx, prayer!!, false); return } catch (_: Exception) {}
        }

        // Otherwise (re)arm the next alarm in the background.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // finish runs even when scheduling throws, so the pending broadcast is always
            // released.
            try { Scheduler.scheduleNext(ctx) } finally { pending.finish() }
        }
    }
}
