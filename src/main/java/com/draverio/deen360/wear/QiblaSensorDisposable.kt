/*
 * Disposable effect result that unregisters the given listener from the sensor manager when its
 * effect is disposed, which stops further sensor callbacks.
 */
package com.draverio.deen360.wear

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

private class QiblaSensorDisposable(
    private val sensorManager: SensorManager,
    private val listener: SensorEventListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
