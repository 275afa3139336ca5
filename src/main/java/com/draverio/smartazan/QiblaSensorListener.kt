/*
 * Turns rotation-vector sensor events into Compose state for the Qibla screen: pitch, roll, an
 * error estimate in degrees, a declination-corrected heading and a low-accuracy flag. The sin/cos
 * running averages are Refs owned by the caller, so smoothing carries over from one event to the
 * next. A fresh matrix and orientation array are built on every event.
 */
package com.draverio.smartazan

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Pitch/roll readout for the Qibla compass, computed from the same
// display-remapped rotation vector the compass uses. Orientation()[1] is the
// front-back tilt (pitch), [2] the left-right tilt (roll), both in radians;
// converted to signed degrees for display.

class QiblaSensorListener internal constructor(
    private val wm: android.view.WindowManager,
    private val declination: Float,
    private val sinAvg: kotlin.jvm.internal.Ref.DoubleRef,
    private val cosAvg: kotlin.jvm.internal.Ref.DoubleRef,
    private val pitchState: MutableFloatState,
    private val rollState: MutableFloatState,
    private val errDegState: MutableFloatState,
    private val headingState: MutableFloatState,
    private val accuracyLowState: MutableState<Boolean>,
) : android.hardware.SensorEventListener {

    override fun onSensorChanged(e: android.hardware.SensorEvent) {
        val rot = FloatArray(9)
        // The 9-element array receives the rotation vector as a 3x3 row-major matrix.
        android.hardware.SensorManager.getRotationMatrixFromVector(rot, e.values)

        // - Remap the rotation matrix for the current display rotation so
        //   azimuth stays consistent whether the phone is held portrait or
        //   landscape, then read azimuth.
        val displayRotation = wm.defaultDisplay.rotation
        // Each pair names which device axes become the remapped X and Y for that screen rotation.
        val (ax, ay) = when (displayRotation) {
            android.view.Surface.ROTATION_90 -> android.hardware.SensorManager.AXIS_Y to (android.hardware.SensorManager.AXIS_MINUS_X)
            android.view.Surface.ROTATION_180 -> (android.hardware.SensorManager.AXIS_MINUS_X) to (android.hardware.SensorManager.AXIS_MINUS_Y)
            android.view.Surface.ROTATION_270 -> (android.hardware.SensorManager.AXIS_MINUS_Y) to android.hardware.SensorManager.AXIS_X
            else -> android.hardware.SensorManager.AXIS_X to android.hardware.SensorManager.AXIS_Y
        }
        val out = FloatArray(9)
        android.hardware.SensorManager.remapCoordinateSystem(rot, ax, ay, out)
        val o = FloatArray(3)
        android.hardware.SensorManager.getOrientation(out, o)
        // - Pitch/roll off the display-remapped matrix
        pitchState.floatValue = Math.toDegrees(o[1].toDouble()).toFloat()
        rollState.floatValue = Math.toDegrees(o[2].toDouble()).toFloat()
        // - event.values[4] is the rotation-vector accuracy estimate in
        //   radians and is negative when the sensor has no estimate; those
        //   readings are ignored
        if (e.values.size > 4 && e.values[4] >= 0f) {
            errDegState.floatValue = Math.toDegrees(e.values[4].toDouble()).toFloat()
        }

        // - Smooth the heading via exponential moving average of sin/cos so
        //   the needle doesn't jitter from sensor noise
        val rad = Math.toRadians(Math.toDegrees(o[0].toDouble()) + declination)
        // Each new reading gets 15% weight. Averaging sin and cos instead of angles makes 359° and
        // 1° average near 0° rather than 180°.
        val a = 0.15
        // If both averages start at 0, the first atan2 already points at the first reading,
        // because scaling by a does not change the angle.
        sinAvg.element = (1 - a) * sinAvg.element + a * sin(rad)
        cosAvg.element = (1 - a) * cosAvg.element + a * cos(rad)
        // atan2 returns -180..180; adding 360 and taking % 360 maps -30 to 330.
        val smoothed = (Math.toDegrees(atan2(sinAvg.element, cosAvg.element)) + 360) % 360
        headingState.floatValue = smoothed.toFloat()
    }

    override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) {
        // - NO_CONTACT (-1), UNRELIABLE (0) and ACCURACY_LOW (1) all count as
        //   low accuracy. The flag clears once the sensor reports MEDIUM or
        //   better.
        accuracyLowState.value = accuracy <= android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW
    }
}
