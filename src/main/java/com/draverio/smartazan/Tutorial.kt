/*
 * Holds the tutorial's visibility and starting topic in Compose state, so UI reading them
 * recomposes when they change. The "seen" flag lives in private "tutorial" preferences and is
 * written only by close. Until close runs, showIfFirstRun reopens the welcome tour on every call.
 */
package com.draverio.smartazan

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * First-run + on-demand tutorial. This object tracks whether the walkthrough
 * should be shown, and which [Topic] it should open on.
 */
object Tutorial {

    var visible by mutableStateOf(false)

    var topic by mutableStateOf(Topic.WELCOME)

    private const val PREFS = "tutorial"

    fun showIfFirstRun(ctx: Context) {
        if (ctx.getSharedPreferences(PREFS, 0).getBoolean("seen", false)) return
        topic = Topic.WELCOME
        visible = true
    }

    /**
     * Ignores the "seen" flag, so the tour can be reopened on demand at any topic.
     */
    fun show(t: Topic = Topic.WELCOME) {
        topic = t
        visible = true
    }

    fun close(ctx: Context) {
        // Hides the tour before recording it as seen, so the first-run check stays off afterwards.
        visible = false
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("seen", true).apply()
    }

    enum class Topic(val label: String) {
        WELCOME("Full welcome tour"),
        WIDGET("Home-screen widget"),
        WATCH_APP("Galaxy Watch app"),
        WATCH_FACE("Watch face")
    }
}
