/*
 * Routes Quiet broadcasts on a background coroutine: the restore and fence actions go to their own
 * handlers, and any other action re-evaluates Quiet.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class QuietReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns, and the finally block finishes
        // it on every outcome.
        val pending = goAsync()
        // Each broadcast gets a fresh IO scope that no lifecycle cancels.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    Quiet.ACTION_RESTORE -> Quiet.restoreNow(ctx)
                    Quiet.ACTION_FENCE -> Quiet.onFence(ctx, intent)
                    else -> Quiet.evaluate(ctx)
                }
            } catch (_: Exception) {
            } finally { pending.finish() }
        }
    }
}
