package com.draverio.smartazan

import android.content.Context

/**
 * Passes key to Reminders.preview without catching, so its failures reach the caller.
 */
private suspend fun previewReminder(ctx: Context, key: String) { Reminders.preview(ctx, key) }
