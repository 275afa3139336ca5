/*
 * Stops Recitation when the owning Compose disposable effect leaves composition.
 */
package com.draverio.smartazan

import androidx.compose.runtime.DisposableEffectResult

class RecitationStopOnDispose : DisposableEffectResult {
    override fun dispose() {
        Recitation.stop()
    }
}
