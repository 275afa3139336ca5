/*
 * Handles widget updates by running Widgets.refresh on a background coroutine. goAsync keeps the
 * broadcast alive until finish, which sits in finally so it runs even when refresh throws; errors
 * are dropped.
 */
package com.draverio.smartazan

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Verse of the Day widget. */
class VerseWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, awm: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { Widgets.refresh(ctx) } catch (_: Exception) {} finally { pending.finish() }
        }
    }
}
