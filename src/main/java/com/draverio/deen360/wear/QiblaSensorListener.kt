/*
 * Turns rotation-vector events into a smoothed heading in degrees and writes it into a Compose
 * float state held by the caller. Each event reuses the caller's rotationMatrix and orientation
 * arrays, which must be sized for SensorManager (9 or 16, and 3 floats).
 */
package com.draverio.deen360.wear

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableFloatState

/** Low-pass filters the rotation-vector azimuth (degrees), taking the shorter way around the circle. */
private class QiblaSensorListener(
    private val rotationMatrix: FloatArray,
    private val orientation: FloatArray,
    private val azimuth: MutableFloatState
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, e.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // The radian azimuth in -π..π becomes degrees shifted into 0..360, so -90° becomes 270.
        val top = ((Math.toDegrees(orientation[0].toDouble()) + 360) % 360).toFloat()
        var diff = top - azimuth.floatValue
        // Wrapping the difference into -180..180 turns the short way: going from 350 to 10 gives
        // -340, which is corrected to +20.
        if (diff > 180f) diff -= 360f
        if (diff < -180f) diff += 360f
        // The heading moves a quarter of the way, so 350 + 0.25×20 = 355. Adding 360 before the
        // modulo keeps a negative sum in range.
        azimuth.floatValue = (azimuth.floatValue + 0.25f * diff + 360) % 360
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
