/*
 * Routes reminder broadcast actions to Reminders on an IO coroutine and keeps the broadcast alive
 * with goAsync until that work ends. Marking a prayer prayed records it, clears the reminder and
 * reschedules. Snooze, silence and dismiss each defer to one Reminders call, and any other action
 * fires the reminder.
 */
package com.draverio.smartazan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Receives every alarm/notification action from the prayer reminders and defers to [Reminders].
 * Unknown or missing actions are treated as a reminder alarm firing.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns. pending.finish in the finally
        // must run on every path.
        val pending = goAsync()
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    "com.draverio.smartazan.REMINDER_PRAYED" -> {
                        val p = intent.getStringExtra("prayer")
                        // A missing day extra falls back to today. A malformed one throws in
                        // parse, is swallowed below, and skips the rest of the branch.
                        val day = intent.getStringExtra("day")?.let(LocalDate::parse) ?: LocalDate.now()
                        if (p != null) Reminders.markPrayed(ctx, day, p)
                        // Clearing and rescheduling run even when the prayer extra is missing.
                        Reminders.clearRemind(ctx)
                        Reminders.schedule(ctx)
                    }
                    "com.draverio.smartazan.REMINDER_SILENCE_TODAY" -> Reminders.silenceToday(ctx)
                    "com.draverio.smartazan.REMINDER_SNOOZE" -> {
                        val p = intent.getStringExtra("prayer")
                        val day = intent.getStringExtra("day")?.let(LocalDate::parse) ?: LocalDate.now()
                        // A missing end extra reaches snooze as 0L.
                        if (p != null) Reminders.snooze(ctx, p, day, intent.getLongExtra("end", 0L))
                    }
                    "com.draverio.smartazan.REMINDER_DISMISS" -> Reminders.clearRemind(ctx)
                    else -> Reminders.fire(ctx, intent)
                }
            } catch (_: Exception) {
                // swallow — nothing else to do once receiver work fails inside goAsync window
            } finally {
                pending.finish()
            }
        }
    }
}
