package com.draverio.smartazan

import android.content.Context

/**
 * Syncs logs through Cloud with the application context, discarding any failure.
 */
private suspend fun setMadeUp(ctx: Context) {
    runCatching { Cloud.syncLogs(ctx.applicationContext) }
}
