/*
 * Shows the prayer alarm screen for one prayer name and closes it when AzanService stops ringing.
 * The name comes from the launching intent, or else from the service's current ringing value. A
 * clock coroutine and two watcher effects run for as long as the screen is shown. Every button
 * calls AzanService first and then finish(), so the sound is handled before the screen goes away.
 */
package com.draverio.smartazan

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Full-screen alarm shown over the lock screen: clock, prayer icon + name,
 * snooze row (5/10/15 min) and a wide dismiss button.
 */
class PrayerAlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both calls are made before setContent, so the window settings are already in place when
        // the first frame is drawn.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val prayer = intent.getStringExtra("prayer") ?: AzanService.ringing.value ?: "Prayer"

        setContent {
            val now = remember { mutableStateOf(LocalTime.now()) }
            // Keying the effect on Unit starts this loop once, and it is cancelled when the
            // composition is disposed. Only minutes are shown, so refreshing every 20 s keeps the
            // clock at most about 20 s behind.
            LaunchedEffect(Unit) { while (true) { now.value = LocalTime.now(); delay(20_000) } }

            // Close the screen once the ringing has stopped, and also if nothing is
            // ringing after a short wait.
            val started = remember { mutableStateOf(false) }
            // This read is the key for the effect below, so that effect runs again each time the
            // value seen during composition changes.
            val ringing = AzanService.ringing.value
            // The started flag means a null value only closes the screen after a non-null value
            // has been seen. For example, the sequence null, then a name, then null sets started
            // on the second value and calls finish() on the third. A null on the first composition
            // does nothing here.
            LaunchedEffect(ringing) {
                if (ringing != null) started.value = true
                else if (started.value) finish()
            }
            // This covers the case where ringing never becomes non-null, which the effect above
            // would never close. After 4000 ms the service value is read again directly, not
            // through the composed snapshot.
            LaunchedEffect(Unit) {
                delay(4_000)
                if (AzanService.ringing.value == null) finish()
            }

            Column(
                modifier = Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(navyMid, navyDeep)))
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Spacer(Modifier.height(48.dp))
                // "h:mm" gives a 12-hour time without a leading zero, such as 5:07. The AM/PM
                // marker from "a" is shown on the next line in smaller, dimmer text.
                Text(now.value.format(DateTimeFormatter.ofPattern("h:mm")),
                    color = Color.White, fontSize = 76.sp, fontWeight = FontWeight.Light)
                Text(now.value.format(DateTimeFormatter.ofPattern("a")),
                    color = Color.White.copy(.7f), fontSize = 18.sp)

                Spacer(Modifier.height(36.dp))
                Box(
                    modifier = Modifier.size(92.dp).clip(CircleShape)
                        .background(gold.copy(alpha = 0.15f))
                        .border(2.dp, gold, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(AppIcons.bell, null, modifier = Modifier.size(44.dp), tint = gold) }
                Text(prayerLabel(prayer), modifier = Modifier.padding(top = 18.dp),
                    color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                // The second line of the name is drawn only when prayerArabic returns a non-null
                // value for this prayer.
                prayerArabic(prayer)?.let {
                    Text(it, color = gold, fontSize = 26.sp)
                }
                Text("\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629 \u00b7 Come to prayer",
                    modifier = Modifier.padding(top = 10.dp),
                    color = Color.White.copy(.8f), fontSize = 15.sp, textAlign = TextAlign.Center)

                // The weighted spacer takes up the leftover height, which pushes the snooze row
                // and the buttons to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                Text("Snooze", color = Color.White.copy(.7f), fontSize = 13.sp)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option gets weight 1f, so the three boxes share the row width equally.
                    // A tap passes the minute count to AzanService.snooze and then closes the
                    // screen.
                    listOf(5, 10, 15).forEach { min ->
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                                .background(Color.White.copy(alpha = 0.12f))
                                .clickable { AzanService.snooze(this@PrayerAlarmActivity, min); finish() }
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("$min min", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
                    }
                }

                // "I already prayed": stops the azan, marks the prayer as prayed for today
                // and refreshes the widgets.
                if (prayer in PRAYERS) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .border(1.5.dp, gold, RoundedCornerShape(20.dp))
                            .clickable {
                                // The azan is stopped before the prayer is marked, so the sound
                                // ends even if marking fails.
                                AzanService.stop(this@PrayerAlarmActivity)
                                // runCatching drops any exception from markPrayed, so the toast,
                                // the widget refresh and finish() still run.
                                runCatching { Reminders.markPrayed(this@PrayerAlarmActivity, LocalDate.now(), prayer) }
                                Toast.makeText(this@PrayerAlarmActivity, "${prayerLabel(prayer)} marked as prayed", Toast.LENGTH_SHORT).show()
                                Widgets.refreshAsync(this@PrayerAlarmActivity)
                                finish()
                            }
                            .padding(vertical = 18.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("✓  I already prayed", color = gold, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
                }

                // Dismiss stops the azan and closes the screen, but unlike the button above it
                // does not mark the prayer.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(gold)
                        .clickable { AzanService.stop(this@PrayerAlarmActivity); finish() }
                        .padding(vertical = 20.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("Dismiss", color = navyDeep, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold) }
                // This fixed spacer keeps the Dismiss button clear of the bottom edge.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
