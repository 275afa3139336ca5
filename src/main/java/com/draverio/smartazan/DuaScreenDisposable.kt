/*
 * Disposal result that stops recitation when its effect leaves composition.
 */
package com.draverio.smartazan

import androidx.compose.runtime.DisposableEffectResult

class DuaScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        Recitation.stop()
    }
}
