/*
 * Stops Recitation playback when the owning DisposableEffect is disposed, tying playback to the
 * composition's lifetime.
 */
package com.draverio.smartazan

import androidx.compose.runtime.DisposableEffectResult

class RecitationDisposable :
    DisposableEffectResult {
    override fun dispose() {
        // This will be called when leaving the composition.
        Recitation.stop()
    }
}
