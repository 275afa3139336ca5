/*
 * The next-prayer home-screen widget: on each system update it redraws every widget through
 * Widgets.refresh on an IO coroutine, keeping the broadcast open until the refresh ends.
 */
package com.draverio.smartazan

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Next prayer widget. */
class NextPrayerWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, awm: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { Widgets.refresh(ctx) } catch (_: Exception) {} finally { pending.finish() }
        }
    }
}
