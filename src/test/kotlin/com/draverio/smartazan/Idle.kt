package com.draverio.smartazan

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper in 100 ms steps, letting background work go on between them, until [cond] holds. */
internal fun idleUntil(what: String, steps: Int = 100, cond: () -> Boolean) {
    repeat(steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out waiting for $what")
}
