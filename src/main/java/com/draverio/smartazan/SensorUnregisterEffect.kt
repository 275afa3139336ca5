/*
 * Compose effect result that unregisters the Qibla listener from its SensorManager when the effect
 * is disposed.
 */
package com.draverio.smartazan

import androidx.compose.runtime.DisposableEffectResult

class SensorUnregisterEffect(
    private val sm: android.hardware.SensorManager,
    private val listener: QiblaSensorListener,
) : DisposableEffectResult { override fun dispose() = sm.unregisterListener(listener) }
