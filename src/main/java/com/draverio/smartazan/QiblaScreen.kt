/*
 * Shows a compass screen that turns the device's rotation-vector sensor into a true heading and
 * tells the user how far to turn to face the bearing from Qibla.bearing for the saved coordinates.
 * Without saved coordinates it shows only a prompt. A DisposableEffect registers a listener that
 * writes heading, tilt and accuracy into remembered state. Each write triggers a recomposition,
 * which recomputes delta, level and aligned; these drive the rotating card, the pointer, the
 * status row and the tilt bubble. The listener is unregistered when the screen leaves composition
 * or the coordinates change.
 */
package com.draverio.smartazan

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Everything past the early return needs both settings.latitude and settings.longitude to be
 * non-null; the function returns nothing and only emits UI.
 */
@Composable
fun QiblaScreen(settings: AppSettings) {
    val ctx = LocalContext.current
    val lat = settings.latitude
    val lon = settings.longitude

    // A missing coordinate ends composition here, before any sensor work, so no listener is
    // attached without a location.
    if (lat == null || lon == null) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top) {
            Text("Qibla", color = navy, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Set and save your location in Settings to see the Qibla direction.",
                color = muted,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        return
    }

    // Keyed on lat and lon, so bearing and distance are computed again only when the location
    // changes, not on every recomposition caused by the sensor.
    val qibla = remember(lat, lon) { Qibla.bearing(lat, lon) }
    val distanceKm = remember(lat, lon) { Qibla.distanceKm(lat, lon) }

    // Smoothed true heading (compass bearing + magnetic declination), in degrees.
    var azimuth by remember { mutableFloatStateOf(0f) }
    // Starts true so the compass UI shows until the effect finds no rotation-vector sensor.
    var hasSensor by remember { mutableStateOf(true) }
    // Written only by onAccuracyChanged, so it stays false until the sensor reports an accuracy.
    var compassUnreliable by remember { mutableStateOf(false) }

    // Tilt in degrees and the sensor's estimated heading error (-1 when unknown).
    var pitch by remember { mutableFloatStateOf(0f) }
    var roll by remember { mutableFloatStateOf(0f) }
    // This holds degrees converted from values[4], and the 15 threshold in
    // calibrateNeeded is compared against degrees.
    var headingErrorDeg by remember { mutableFloatStateOf(-1f) }

    // Keyed on lat and lon: a new location disposes the old listener and registers a new one with
    // a fresh declination. Because sAz and cAz live inside the effect, the smoothing restarts each
    // time.
    DisposableEffect(lat, lon) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // Computed once per effect at altitude 0 and the current time. It is added to the magnetic
        // azimuth, so a magnetic 90° with a declination of +3° becomes a true 93°.
        val declination = GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis())
            .declination
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Circular (vector) average of the heading — a plain arithmetic mean breaks across the 360/0
        // wrap and makes the needle swing between 0 and 360.
        var sAz = 0.0
        // Seeding the vector at (sin 0, cos 0) = (0, 1) starts the average at north, so the needle
        // eases in from 0° instead of jumping on the first sample.
        var cAz = 1.0

        val listener = object : SensorEventListener {
            // Scratch buffers reused every sample so the sensor path never allocates.
            private val R = FloatArray(9)
            private val Rd = FloatArray(9)
            private val orient = FloatArray(3)

            override fun onSensorChanged(e: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(R, e.values)
                // Remaps the device axes for the current screen rotation, so the heading follows
                // the top of the display rather than the top of the phone. ROTATION_0 falls to
                // else, which keeps the axes unchanged.
                val axis = when (wm.defaultDisplay.rotation) {
                    Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                    Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                    Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                SensorManager.remapCoordinateSystem(R, axis.first, axis.second, Rd)
                // getOrientation fills orient with azimuth, pitch and roll in radians. The azimuth
                // is magnetic, which is why the declination is added below.
                SensorManager.getOrientation(Rd, orient)

                pitch = Math.toDegrees(orient[1].toDouble()).toFloat()
                roll = Math.toDegrees(orient[2].toDouble()).toFloat()

                // values[4] is the estimated heading accuracy in radians, or -1 when unavailable.
                headingErrorDeg = if (e.values.size > 4 && e.values[4] >= 0f) {
                    // For example, 0.1 rad becomes about 5.7°.
                    Math.toDegrees(e.values[4].toDouble()).toFloat()
                } else {
                    -1f
                }

                // The value goes through degrees only so the declination, which is in degrees, can
                // be added before converting back to radians.
                val headingTrue = Math.toRadians(Math.toDegrees(orient[0].toDouble()) + declination)
                // This is an exponential moving average on the unit vector: old state keeps 85%
                // and each sample adds 15%, so a step change is about 80% complete after ten
                // samples (1 − 0.85^10 ≈ 0.80). Averaging components means samples at 359° and 1°
                // average to 0°, not 180°.
                sAz = sAz * 0.85 + sin(headingTrue) * 0.15
                cAz = cAz * 0.85 + cos(headingTrue) * 0.15
                // atan2 returns −180..180, and adding 360 before % 360 maps that into 0..360 (−10
                // becomes 350). Only the vector's direction is used, never its length.
                azimuth = ((Math.toDegrees(atan2(sAz, cAz)) + 360.0) % 360.0).toFloat()
            }

            override fun onAccuracyChanged(s: Sensor?, a: Int) {
                // SENSOR_STATUS_NO_CONTACT is below UNRELIABLE, so it also counts as unreliable.
                compassUnreliable = a <= SensorManager.SENSOR_STATUS_UNRELIABLE
            }
        }
        // With no sensor the listener is never registered, though onDispose still passes it to
        // unregisterListener.
        if (sensor == null) {
            hasSensor = false
        } else {
            // At SENSOR_DELAY_UI rate, every event writes several state values and so schedules a
            // recomposition of this screen.
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sm.unregisterListener(listener) }
    }

    // Degrees from your heading to the Qibla: +right, -left, 0 = facing it.
    val delta = ((qibla - azimuth + 540) % 360 - 180)
    // The phone counts as level when neither pitch nor roll exceeds 8°.
    val level = max(abs(pitch), abs(roll)) < 8f
    // Facing the Qibla: level and within ±5°.
    val aligned = hasSensor && level && abs(delta) < 5.0

    // Pulse for the halo drawn behind the ring while aligned.
    val pulse = rememberPulse(1200)

    // Scrolls vertically so the 260 dp dial and both panels stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Qibla", color = navyDeep, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            Text("القبلة", color = gold, fontSize = 18.sp)
        }
        Text(
            "${qibla.roundToInt()}° ${Qibla.compassPoint(qibla)}",
            color = navyDeep, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 4.dp),
        )
        // "%,d" groups thousands with the default locale's separator, so 1234 shows as "1,234" in
        // English locales.
        Text("Makkah · ${"%,d".format(distanceKm.roundToInt())} km", color = muted, fontSize = 13.sp)

        // Two 260 dp layers are stacked here: the card rotated by −azimuth, and the pointer
        // rotated by qibla − azimuth.
        Box(Modifier.padding(vertical = 14.dp).size(260.dp), contentAlignment = Alignment.Center) {
            // The card. Rotates against the heading so N stays on north.
            Box(Modifier.size(260.dp).rotate(-azimuth), contentAlignment = Alignment.Center) {
                // Ticks and labels are drawn in card coordinates, and the parent Box rotation
                // turns them all together; the 0° tick and N sit at the top before rotation.
                Canvas(Modifier.size(260.dp)) {
                    val r = size.minDimension / 2
                    val green = Color(0xFF059669)
                    // The halo's alpha is 0.25 × pulse, so it follows whatever rememberPulse(1200)
                    // yields on each frame, and it shows only while aligned.
                    if (aligned) {
                        drawCircle(green.copy(alpha = 0.25f * pulse), radius = r + 10f)   // success aura
                    }
                    drawCircle(Color.White, radius = r)                                    // ring fill
                    drawCircle(if (aligned) green else gold, radius = r, style = Stroke(width = 8f))
                    val c = center
                    // Each tick is a vertical line under the ring, drawn in a rotation of deg
                    // about the centre. Major ticks at multiples of 90° run from 8 px to 34 px
                    // inside the rim, and minor ticks run to 20 px.
                    for (deg in 0 until 360 step 10) {
                        val major = deg % 90 == 0
                        rotate(deg.toFloat(), c) {
                            drawLine(
                                if (major) navy else Color(0xFF94A3B8),
                                Offset(c.x, c.y - r + 8), Offset(c.x, c.y - r + if (major) 34 else 20),
                                strokeWidth = if (major) 5f else 2f,
                            )
                        }
                    }
                }
                // In-card N/E/S/W labels inside the ring.
                Text("N", color = Color(0xFFDC2626), fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, modifier = Modifier.align(Alignment.TopCenter).padding(top = 32.dp))
                // These labels sit inside the rotated Box, so their glyphs turn with the card too.
                Text("S", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
                Text("E", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 34.dp))
                Text("W", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterStart).padding(start = 34.dp))
            }
            // Qibla pointer — rotates by (Qibla − heading) so it always aims at Makkah.
            Box(Modifier.size(260.dp).rotate((qibla - azimuth).toFloat()), contentAlignment = Alignment.TopCenter) {
                // With qibla 120 and heading 90, the Box turns 30° clockwise, so the arrow leans
                // right. The triangle runs from 20% of the height down to the centre, over a 44 px
                // base.
                Canvas(Modifier.size(260.dp)) {
                    val arrow = Path().apply {
                        moveTo(center.x, size.height * 0.20f); lineTo(center.x - 22f, center.y); lineTo(center.x + 22f, center.y); close()
                    }
                    drawPath(arrow, color = if (aligned) Color(0xFF059669) else gold)
                    drawCircle(navyDeep, radius = 14f, center = center)
                }
                // Aligned TopCenter in the rotating Box, so the glyph sits at the arrow tip and
                // turns with it.
                Text("🕋", fontSize = 30.sp, modifier = Modifier.padding(top = 2.dp))   // Kaaba
            }
        }

        // ---- Tilt-aware status with a spirit bubble ----
        val calibrateNeeded = compassUnreliable || headingErrorDeg > 15f
        // The branch order matters: the no-sensor and tilt checks come first, so a tilted phone
        // never shows turn instructions, even when delta is near zero.
        val status = when {
            !hasSensor -> "This phone has no compass. Face ${qibla.roundToInt()}° (${Qibla.compassPoint(qibla)}) using a separate compass."
            !level -> "Lay the phone flat"
            aligned -> "✔ You are facing the Qibla"
            // delta = ((qibla − azimuth + 540) % 360) − 180 lies in −180..180. With qibla 290 and
            // azimuth 10: 820 % 360 = 100, and 100 − 180 = −80, giving "Turn left 80°", the
            // shorter way round.
            delta > 0 -> "Turn right ${abs(delta).roundToInt()}°"
            else -> "Turn left ${abs(delta).roundToInt()}°"
        }
        // Aligned takes priority for the background, then tilt or calibration, then plain white.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (aligned) Color(0xFFE3F5EC) else if (!level || calibrateNeeded) Color(0xFFFDEBDD) else Color.White)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (hasSensor) {
                // Spirit-level bubble: centred when the phone is level.
                Canvas(Modifier.size(40.dp)) {
                    val r = size.minDimension / 2
                    val col = if (level) Color(0xFF059669) else Color(0xFFD97706)
                    drawCircle(col.copy(alpha = 0.12f), radius = r)
                    drawCircle(col, radius = r, style = Stroke(width = 3f))
                    drawCircle(col.copy(alpha = 0.5f), radius = r * 0.28f, style = Stroke(width = 2f))   // level target
                    val maxTilt = 30f                                    // tilt that puts bubble at the rim
                    val scale = (r * 0.7f) / maxTilt
                    // Roll is negated and pitch is used as is, both clamped to ±30°, then scaled
                    // so 30° puts the bubble 0.7 r from the centre. With r = 20 px and pitch 15°:
                    // 15 × 14/30 = 7 px down.
                    val bx = (-roll.coerceIn(-maxTilt, maxTilt)) * scale
                    val by = (pitch.coerceIn(-maxTilt, maxTilt)) * scale
                    drawCircle(col, radius = r * 0.20f, center = Offset(center.x + bx, center.y + by))
                }
            }
            Column(Modifier.padding(start = if (hasSensor) 12.dp else 0.dp), horizontalAlignment = Alignment.Start) {
                val statusColor = when {
                    aligned -> Color(0xFF059669)
                    !level -> Color(0xFFB45309)
                    else -> navyDeep
                }
                Text(status, color = statusColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (hasSensor) {
                    // The calibration hint outranks the aligned message, but only when the phone
                    // is level.
                    val sub = when {
                        !level -> "Then turn until the Kaaba is at the top"
                        calibrateNeeded -> "Compass needs calibrating – wave the phone in a figure-8"
                        // A negative headingErrorDeg makes takeIf return null, so the elvis shows
                        // "Compass ready". Otherwise 0.4° rounds to 0, and coerceAtLeast(1) shows
                        // ±1°.
                        aligned -> "Compass accuracy about ±${headingErrorDeg.roundToInt().coerceAtLeast(1)}°"
                            .takeIf { headingErrorDeg >= 0f } ?: "Compass ready"
                        else -> "Turn until the Kaaba is at the top"
                    }
                    Text(
                        sub,
                        color = if (calibrateNeeded) Color(0xFFB45309) else muted,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // ---- Collapsible tips ----
        var tips by remember { mutableStateOf(false) }
        // A tap anywhere on the card toggles tips. Plain remember keeps the choice across
        // recompositions but resets it when the screen leaves composition.
        Column(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .clickable { tips = !tips }
                .padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tips for an accurate direction", color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The chevron rotates 180° while the list is open.
                Icon(AppIcons.chevron, contentDescription = null, tint = muted, modifier = Modifier.size(20.dp).rotate(if (tips) 180f else 0f))
            }
            if (tips) {
                listOf(
                    "Lay the phone flat on your palm or a table until the bubble is in the middle. A case that's thicker at one end tilts the phone.",
                    "Take off magnetic cases, rings, wallets and car mounts – magnets pull the compass off.",
                    "Step about 1 m (3 ft) away from metal, laptops, speakers and appliances.",
                    "If the arrow drifts, wave the phone in a figure-8 a few times to calibrate.",
                    "Different phones can disagree by a few degrees – that's normal."
                ).forEachIndexed { i, t ->
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                        // i is zero-based, so the shown numbering starts at 1.
                        Text("${i + 1}", color = gold, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, modifier = Modifier.padding(end = 8.dp))
                        Text(t, color = navy, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
