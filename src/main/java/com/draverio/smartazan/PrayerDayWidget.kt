/*
 * Redraws the app's home-screen widgets whenever the system sends an update broadcast, by running
 * Widgets.refresh on an IO coroutine.
 */
package com.draverio.smartazan

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Refreshes the widgets off the main thread, keeping the broadcast alive until done. */
class PrayerDayWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, awm: AppWidgetManager, ids: IntArray) {
        // goAsync lets onUpdate return at once while the broadcast stays open until the pending
        // result is finished.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // a failed refresh is ignored; the broadcast is always finished
            try { Widgets.refresh(ctx) } catch (_: Exception) { } finally { pending.finish() }
        }
    }
}
