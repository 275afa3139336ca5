/*
 * Unregisters a SharedPreferences change listener when the owning DisposableEffect leaves
 * composition, so updates stop reaching it.
 */
package com.draverio.deen360.wear

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class DisposeListener(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
