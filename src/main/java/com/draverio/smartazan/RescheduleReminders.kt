/*
 * Recomputes reminder alarms and discards any failure from Reminders.schedule.
 */
package com.draverio.smartazan

import android.content.Context

private suspend fun rescheduleReminders(app: Context) { runCatching { Reminders.schedule(app) } }
