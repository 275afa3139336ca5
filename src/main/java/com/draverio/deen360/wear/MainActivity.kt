/*
 * Hosts the watch app's Compose interface by setting WatchApp as this activity's content when it is
 * created.
 */
/*
 * Draws the Wear OS prayer companion: today's prayer rows with tick marks, a next-prayer
 * countdown, a Hijri date line with an adjustable day offset, and a Qibla compass. WatchApp owns
 * the screen state and reads its data from State (day, next, hijriAdj, qibla) and the completion
 * log from TickLog. An integer counter called bump is read during composition, so any change to it
 * redraws the main page. It is bumped after a pull, once a minute, whenever the "state" shared
 * preferences change, and after every tick write. Two flags act as full-screen overlays, the Qibla
 * compass and the late-tick prompt, and Back closes them.
 */
package com.draverio.deen360.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Context
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WatchApp()
        }
    }
}

/**
 * Shared palette: Gold marks accents and the next prayer, Green marks logged rows and Qibla
 * alignment, and NavyLight marks the next prayer's row and the idle compass ring.
 */
val Gold = Color(0xFFC9A24A)
val Navy = Color(0xFF0B1630)
val NavyLight = Color(0xFF1B2D57)
val Green = Color(0xFF1F7A5A)

/**
 * Root composable; its overlays, when shown, replace the whole main page rather than stacking on
 * top of it.
 */
@Composable
fun WatchApp() {
    val ctx = LocalContext.current
    // Only its changes matter; the value itself is never used, only read at the recomposition
    // point below.
    val bump = remember { mutableIntStateOf(0) }
    // Ticks every second so the countdown and the passed/late checks stay current.
    val now = remember { mutableStateOf(ZonedDateTime.now()) }
    val qibla = remember { mutableStateOf(false) }           // show the compass screen
    // Holds the Gregorian date and prayer key of the row being asked about; non-null means
    // LateTickScreen is shown instead of the list.
    val asking = remember { mutableStateOf<Pair<LocalDate, String>?>(null) }   // late-tick choice
    val scope = rememberCoroutineScope()

    // Keep data fresh: one sync now, refresh minutes, and re-read when the phone pushes.
    LaunchedEffect(Unit) { State.pull(ctx); bump.intValue++ }
    // Bumps only when the new second is 0, so the day and the next prayer are re-read once a
    // minute rather than every second.
    LaunchedEffect(Unit) { while (true) { delay(1000); now.value = ZonedDateTime.now(); if (now.value.second == 0) bump.intValue++ } }
    DisposableEffect(Unit) {
        val p = ctx.getSharedPreferences("state", Context.MODE_PRIVATE)
        // Fires on any key change in the file, so any write under that name redraws the page.
        val l = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> bump.intValue++ }
        p.registerOnSharedPreferenceChangeListener(l)     // phone pushed fresh data
        onDispose { p.unregisterOnSharedPreferenceChangeListener(l) }
    }

    // Back leaves an overlay (Qibla or late-tick) instead of leaving the app.
    BackHandler(enabled = qibla.value || asking.value != null) { qibla.value = false; asking.value = null }

    // The Qibla flag is checked first, so it wins if both overlays are set; returning early means
    // the list below is not composed at all.
    if (qibla.value) { QiblaScreen(); return }
    // Both answers write the log, clear the prompt and bump; cancel only closes the prompt and
    // writes nothing.
    asking.value?.let { (day, key) ->
        LateTickScreen(
            name = label(key, day),
            onTime = { scope.launch { TickLog.record(ctx, day, key, late = false); asking.value = null; bump.intValue++ } },
            qada = { scope.launch { TickLog.record(ctx, day, key, late = true); asking.value = null; bump.intValue++ } },
            cancel = { asking.value = null }
        ); return
    }

    bump.intValue   // read so a bump recomposes this page
    val day = State.day(ctx)       // null until the phone has synced
    val t = now.value
    // Recomputed on every composition from the current second's time, so it moves on as soon as a
    // prayer time passes.
    val next = State.next(ctx, t)

    // Single scrollable column for the main page.
    val list = androidx.wear.compose.foundation.lazy.rememberScalingLazyListState()
    // The position indicator and the column share one list state, so the scroll bar follows the
    // list.
    androidx.wear.compose.material.Scaffold(timeText = { TimeText() }, positionIndicator = {
        androidx.wear.compose.material.PositionIndicator(scalingLazyListState = list)
    }) {
    // autoCentering on item 0 starts the list with the first item in the middle of the round
    // screen.
    androidx.wear.compose.foundation.lazy.ScalingLazyColumn(
        modifier = Modifier.fillMaxSize().background(Navy),
        state = list,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        autoCentering = androidx.wear.compose.foundation.lazy.AutoCenteringParams(itemIndex = 0)
    ) {
        // With no day yet, only the sync prompt is emitted, and the return ends the builder; every
        // later item can therefore use day without a null check.
        if (day == null) {
            item { Spacer(Modifier.height(28.dp)) }
            item {
                // Waiting for the first sync: a manual pull.
                val loading = remember { mutableStateOf(false) }
                // loading is remembered per item and only swaps the chip label while the pull
                // runs.
                Column(Modifier.padding(top = 60.dp, start = 18.dp, end = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Keep your phone nearby so prayer times can sync over.", color = Color(0xFFB0BEC5), fontSize = 12.sp, textAlign = TextAlign.Center)
                    // Unlike the first-launch pull, this one is started by hand; it bumps when
                    // done so a newly synced day is read.
                    androidx.wear.compose.material.Chip(
                        onClick = {
                            loading.value = true; scope.launch { State.pull(ctx); loading.value = false; bump.intValue++ }
                        },
                        label = { Text(if (loading.value) "Syncing…" else "Sync now", fontWeight = FontWeight.Bold) },
                        colors = androidx.wear.compose.material.ChipDefaults.primaryChipColors(backgroundColor = Gold, contentColor = Navy),
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                    )
                }
            }
            return@ScalingLazyColumn
        }

        // Gets the same next value the rows use, plus the live time for its countdown.
        item { NextCard(next, now.value) }
        // Each row collects the log on its own; keys are "gDate|prayer", and the stored value is
        // true when the prayer was made up and false when it was done on time.
        for (p in PRAYERS) item {
            // One prayer row: time + a tick. Filled when logged.
            val log by TickLog.flow(ctx).collectAsState(initial = emptyMap())
            // A key that is present means ticked; only a true value counts as made up, so a row
            // holding false shows as on time.
            val logged = log.containsKey("${day.gDate}|$p"); val qada = log["${day.gDate}|$p"] == true
            // Requires next to fall on today's date, so when the next prayer is tomorrow's first
            // one, today's row of the same name is not highlighted.
            val isNext = next?.prayer == p && next?.day == LocalDate.now()
            // Passed once the prayer's time has ended (the next prayer's start; Isha's ends at
            // tomorrow's Fajr); a missing time counts as not passed.
            val passed = State.ends(ctx, day, p)?.isBefore(now.value) == true
            // A row is late only once its time has passed and nothing is logged for it.
            val late = passed && !logged
            // Logged beats next: a ticked row stays green even if it is the next prayer.
            val bg = when { logged -> Green; isNext -> NavyLight; else -> Navy }
            Row(Modifier.fillMaxWidth().background(bg).padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Tapping the name does nothing unless the row is late, in which case it opens the
                // prompt for this date and prayer.
                Column(Modifier.clickable { if (late) asking.value = day.gDate to p }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label(p, day.gDate), color = if (isNext) Gold else Color.White, fontSize = 13.sp,
                            fontWeight = if (isNext) FontWeight.Bold else FontWeight.SemiBold)
                        // The Arabic name is looked up by the display label, not the key, and is
                        // left blank when the table has no entry.
                        Text(" ${ARABIC[label(p, day.gDate)] ?: ""}", color = Gold, fontSize = 11.sp)
                    }
                    if (late) Text("late — tick", color = Gold, fontSize = 9.sp)
                }
                Text(fmt12(day.times[p]), color = Color(0xFFCFD8DC), fontSize = 12.sp)
                // Symbols: ⌁ made up, ✓ on time, • next, ○ anything else.
                Text(when { logged -> if (qada) "⌁" else "✓"; isNext -> "•"; else -> "○" },
                    color = if (logged) Color.White else Color(0xFF6B7580), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).clickable { if (late) asking.value = day.gDate to p else scope.launch {
                        if (logged) TickLog.clear(ctx, day.gDate, p) else TickLog.record(ctx, day.gDate, p, late = false); bump.intValue++ } }
                        .padding(4.dp))
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                listOf("Sr" to day.times["Sunrise"], "☀\uFE0E" to day.times["Dhuhr"], "⬣\uFE0E" to day.times["Maghrib"]).forEach {
                    Text("${it.first} ${it.second?.let { t -> fmt12(t) } ?: "—"}", color = Color(0xFFCFD8DC), fontSize = 11.sp)
                }
            }
        }
        // Sets the overlay flag; the next composition returns early into QiblaScreen.
        item {
            androidx.wear.compose.material.Chip(
                onClick = { qibla.value = true },
                label = { Text("✦  QIBLA", fontWeight = FontWeight.Bold) },
                colors = androidx.wear.compose.material.ChipDefaults.primaryChipColors(backgroundColor = Gold, contentColor = Navy),
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
            )
        }
        item {
            // The offsets are held as signed strings; a tap moves to the next entry.
            val adjs = listOf("-3","-2","-1","0","+1","+2","+3")
            val cur = State.hijriAdj(ctx)
            // Shows the picked Gregorian date, such as "Mon, Mar 4", next to the Hijri string
            // supplied with the day.
            Text("${fmtGregorian(day.pickedDate, "EEE, MMM d")} · ${day.hijri}",
                color = Color.White, fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp))
            // Zero is shown as "+0", because the check treats 0 as non-negative.
            Text("Hijri day ${if (cur >= 0) "+$cur" else "$cur"}",
                color = Color(0xFFB0BEC5), fontSize = 10.sp,
                modifier = Modifier.clickable { State.setHijriAdj(ctx, adjs[(adjs.indexOf(if (cur > 0) "+$cur" else "$cur").coerceAtLeast(0) + 1) % adjs.size]) })
        }
    }
    }
}

/**
 * Shows "Sync with your phone" when there is no next prayer; otherwise it shows the name and a
 * countdown to next.at.
 */
@Composable
private fun NextCard(next: Next?, now: ZonedDateTime) {
    Column(Modifier.padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (next == null) { Text("Sync with your phone", color = Color.White, fontSize = 13.sp); return@Column }
        // Clamped at zero, so a time just passed reads "in 0m 0s" until the minute bump re-reads
        // next.
        val left = Duration.between(now, next.at).coerceAtLeast(Duration.ZERO)
        Text("NEXT", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Text(label(next.prayer, next.day), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(ARABIC[label(next.prayer, next.day)] ?: "", color = Gold, fontSize = 14.sp)
        // Example: 1h 5m 30s left gives "in 1h 5m"; 4m 12s left gives "in 4m 12s", since seconds
        // appear only under an hour.
        val h = left.toHours(); val m = left.toMinutes() % 60; val s = left.seconds % 60
        val cd = if (h > 0) "in ${h}h ${m}m" else "in ${m}m ${s}s"
        Text(cd, color = Gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("at ${next.at.format(TIME)}", color = Color(0xFFCBD5E1), fontSize = 12.sp)
    }
}

/** Late-tick prompt: on time, made up, or cancel. */
@Composable
private fun LateTickScreen(name: String, onTime: () -> Unit, qada: () -> Unit, cancel: () -> Unit) {
    // The list state is shared with the position indicator, as on the main page.
    val list = androidx.wear.compose.foundation.lazy.rememberScalingLazyListState()
    androidx.wear.compose.material.Scaffold(positionIndicator = {
        androidx.wear.compose.material.PositionIndicator(scalingLazyListState = list)
    }) {
        androidx.wear.compose.foundation.lazy.ScalingLazyColumn(
            modifier = Modifier.fillMaxSize().background(Navy),
            state = list, verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The heading and the question sit in one item, so they scroll together.
            item {
                Text("You missed $name", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(top = 28.dp))
                Text("when was it done?", color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 6.dp))
            }
            item {
                androidx.wear.compose.material.Chip(onClick = onTime,
                    label = { Text("On time  \u2713", fontWeight = FontWeight.Bold) },
                    colors = androidx.wear.compose.material.ChipDefaults.primaryChipColors(backgroundColor = Color(0xFF2E7D32), contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth())
            }
            item {
                androidx.wear.compose.material.Chip(onClick = qada,
                    label = { Text("Made up  ⌁", fontWeight = FontWeight.Bold) },
                    colors = androidx.wear.compose.material.ChipDefaults.primaryChipColors(backgroundColor = Color(0xFFC0861A), contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth())
            }
            // Cancel just calls back; the caller closes the prompt without writing.
            item { androidx.wear.compose.material.Chip(onClick = cancel, label = { Text("Cancel", color = Color(0xFF9CA3AF)) }, modifier = Modifier.fillMaxWidth()) }
        }
    }
}

/**
 * Compass-style Qibla: a needle that rotates to point at the Ka'ba — straight up means
 * you're facing the Qibla. Uses the watch's rotation-vector sensor, falling back to the
 * geomagnetic rotation vector where it's absent.
 */
@Composable
private fun QiblaScreen() {
    val ctx = LocalContext.current
    // The bearing is read once when the screen opens and is not refreshed while it stays open.
    val qibla = remember { State.qibla(ctx) }
    val heading = remember { mutableFloatStateOf(0f) }
    val hasCompass = remember { mutableStateOf(true) }

    DisposableEffect(Unit) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        var sensor: android.hardware.Sensor? = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR)
        // If neither sensor exists, nothing is registered; heading stays 0, so the needle simply
        // shows the bearing from the top of the watch.
        if (sensor == null) sensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        hasCompass.value = sensor != null
        // Allocated once per effect and reused on every event, so sensor callbacks do not
        // allocate.
        val mat = FloatArray(9); val ori = FloatArray(3)
        val l = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(mat, e.values)   // device-to-Earth
                SensorManager.getOrientation(mat, ori)                     // ori[0] = azimuth from magnetic North (rad)
                // Azimuth comes in radians between -π and π, so heading lies between -180 and 180
                // degrees.
                heading.floatValue = Math.toDegrees(ori[0].toDouble()).toFloat()
            }
            override fun onAccuracyChanged(s: android.hardware.Sensor?, a: Int) {}
        }
        // Registered only when a sensor exists; onDispose removes the listener when the screen
        // leaves composition.
        if (sensor != null) sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(l) }
    }

    Box(Modifier.fillMaxSize().background(Navy), contentAlignment = Alignment.Center) {
        if (qibla == null) {
            Text("Set your location in Deen360 on your phone.", color = Color.White,
                textAlign = TextAlign.Center, modifier = Modifier.padding(20.dp))
            return@Box
        }
        // Degrees to turn to face the Qibla (0 = straight ahead).
        val rel = ((qibla - heading.floatValue + 360) % 360).toFloat()
        // Counts as aligned within 6 degrees either side of straight up, with the window wrapping
        // across 0/360.
        val aligned = rel < 6f || rel > 354f

        Canvas(Modifier.fillMaxSize().padding(10.dp)) {
            // rr is half the shorter side, so the ring fits the round face.
            val rr = size.minDimension / 2; val ring = Stroke(6f); val cx = center
            drawCircle(color = if (aligned) Green else NavyLight, radius = rr, style = ring)
            // The needle is drawn pointing straight up and then turned clockwise by rel degrees
            // around the centre.
            rotate(rel, cx) {   // the needle points toward the Ka'ba
                // The tip sits 0.78·rr above the centre; the arrowhead widens to ±0.16·rr at
                // 0.35·rr above, and the shaft runs ±0.05·rr wide down to 0.35·rr below.
                val needle = Path().apply {
                    moveTo(cx.x, cx.y - rr * 0.78f)
                    lineTo(cx.x + rr * 0.16f, cx.y - rr * 0.35f)
                    lineTo(cx.x + rr * 0.05f, cx.y - rr * 0.35f)
                    lineTo(cx.x + rr * 0.05f, cx.y + rr * 0.35f)
                    lineTo(cx.x - rr * 0.05f, cx.y + rr * 0.35f)
                    lineTo(cx.x - rr * 0.05f, cx.y - rr * 0.35f)
                    lineTo(cx.x - rr * 0.16f, cx.y - rr * 0.35f)
                    close()
                }
                drawPath(needle, color = if (aligned) Green else Gold)
                // The gold dot sits beyond the tip and is inside the rotate block, so it turns
                // with the needle.
                drawCircle(color = Gold, radius = rr * 0.08f, center = Offset(cx.x, cx.y - rr * 0.88f))
            }
        }

        // Status caption below the needle; the face is kept clear at the centre.
        Column(Modifier.padding(top = 70.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(40.dp))   // keep text clear of the needle
            // When not aligned, the caption shows the absolute bearing cut to whole degrees, not
            // the turn still needed.
            Text(if (aligned) "Facing the Qibla" else "Qibla ${qibla.toInt()}°",
                color = if (aligned) Color(0xFF4ADE9A) else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (!hasCompass.value) Text("No compass on this watch", color = Color(0xFF94A3B8), fontSize = 11.sp)
            else Text("Hold the watch flat · move away from metal", color = Color(0xFF94A3B8), fontSize = 10.sp, textAlign = TextAlign.Center)
        }
        // Centre hub
        Box(Modifier.align(Alignment.Center).size(10.dp).clip(CircleShape).background(Color.White))
    }
}
