/*
 * Makes the same scheduling call but returns the Scheduler.Next it produces.
 */
package com.draverio.smartazan

import android.content.Context

// Runs Scheduler.scheduleNext and captures any failure in a Result.
internal class ScheduleNextCatching(private val ctx: Context) {
    /**
     * runCatching also catches CancellationException, so a cancellation appears as a failed
     * Result.
     */
    suspend fun execute(): Result<Scheduler.Next?> = runCatching { Scheduler.scheduleNext(ctx) }
}
