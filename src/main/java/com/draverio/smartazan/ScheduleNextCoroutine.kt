/*
 * Wraps Scheduler.scheduleNext in a suspend call, and any exception it throws reaches the caller
 * unchanged.
 */
package com.draverio.smartazan

import android.content.Context

// Runs Scheduler.scheduleNext for the given context, discarding its result.
internal class ScheduleNextCoroutine(private val ctx: Context) {
    suspend fun execute() {
        Scheduler.scheduleNext(ctx)
    }
}
