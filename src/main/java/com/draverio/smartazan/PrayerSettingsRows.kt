/*
 * Renders the per-prayer settings section of a Compose settings screen. For each name in PRAYERS
 * it shows an enable switch, today's time, a test-play button, sound-type chips and a picker for
 * either the Adhan file or the alarm chime. Every edit builds a new AppSettings by copying the
 * value in the shared settings state, so composables reading that state recompose. After the list
 * come the dua toggle, the alarm-style toggle stored through AzanService and, when needed, a
 * shortcut to the overlay permission screen.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

internal class PrayerSettingsRows(
    private val settings: MutableState<AppSettings>,
    private val context: Context,
    private val columnScope: ColumnScope,
    private val today: MutableState<Map<String, ZonedDateTime>>,
    private val catalog: MutableState<List<Azan>>,
) {
    @Composable
    operator fun invoke() {
// This scope is tied to the composition, so a voice preview still running is cancelled when this
// section leaves the screen.
val voiceScope = rememberCoroutineScope()
            PRAYERS.forEachIndexed { i, p ->
                val ps = settings.value.prayers.getValue(p)
                // Dividers go only between prayers, never above the first one.
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = ps.enabled,
                        onCheckedChange = {
                            settings.value = settings.value.copy(prayers = settings.value.prayers + (p to ps.copy(enabled = it)))
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = orange),
                    )
                    Column(Modifier.padding(start = 10.dp).weight(1f)) {
                        Text(p, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = navy)
                        // When today has no time for this prayer, the placeholder shows instead.
                        Text(today.value[p]?.format(TIME) ?: "--:--", fontSize = 13.sp, color = muted)
                    }
                    TextButton(onClick = { AzanService.start(context, p, true, ps, settings.value.duaAfterAzan) }) { Text("▶") }
                }
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips act as one choice: a chip is selected only when its key equals
                    // ps.sound, and clicking it stores that key. A sound that is neither key
                    // selects no chip and falls to the Adhan picker below.
                    listOf("azan" to "Adhan", "chime" to "Alarm chime").forEach { (key, label) ->
                        FilterChip(
                            selected = ps.sound == key,
                            onClick = { settings.value = settings.value.copy(prayers = settings.value.prayers + (p to ps.copy(sound = key))) },
                            label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = gold, selectedLabelColor = navyDeep),
                        )
                    }
                }
                // Any sound other than "chime", including "azan", shows the Adhan picker in the
                // else branch.
                if (ps.sound == "chime") {
                    Picker(null, Chimes.get(ps.chime).label, Chimes.ALL.map { it.label }) { label ->
                        val id = Chimes.ALL.first { it.label == label }.id
                        settings.value = settings.value.copy(prayers = settings.value.prayers + (p to ps.copy(chime = id)))
                        // The voice alarm is previewed from a coroutine; other chimes preview directly.
                        if (id == "voice") voiceScope.launch { playVoiceAlarm(context, p) }
                        else Chimes.preview(context, id)
                    }
                    if (ps.chime == "system") {
                        Text("Speakers play the soft bell instead.", fontSize = 13.sp, color = muted)
                    }
                    if (ps.chime == "voice") {
                        Text("A calm recorded voice says “${SpokenAlarm.phrase(p)}” Speakers play the soft bell.", fontSize = 13.sp, color = muted)
                    }
                } else {
                    // As with chimes, the chosen label maps back to the file of the first catalog
                    // entry with that label.
                    Picker(null, AzanCatalog.label(catalog.value, ps.azan), catalog.value.map { it.label }) { label ->
                        val file = catalog.value.first { it.label == label }.file
                        settings.value = settings.value.copy(prayers = settings.value.prayers + (p to ps.copy(azan = file)))
                    }
                }
            }
            // Sunrise appears only when today has a time for it, and only as a note with no switch
            // or picker.
            today.value["Sunrise"]?.let { sr ->
                Text("Sunrise ${sr.format(TIME)} (no Adhan)", fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 6.dp))
            }

            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            ToggleRow("🤲 Play the dua after the Adhan", settings.value.duaAfterAzan) {
                settings.value = settings.value.copy(duaAfterAzan = it)
            }
            Text("Plays on the phone and speakers after each Adhan (not after an alarm chime).", fontSize = 13.sp, color = muted)

            // The stored style is read once when this state is first remembered. The toggle
            // updates this local copy so the UI changes at once, and also saves the value through
            // AzanService.
            var alarmStyle by remember { mutableStateOf(AzanService.alarmStyle(context)) }
            ToggleRow("⏰ Alarm chimes ring like an alarm clock", alarmStyle) {
                alarmStyle = it
                AzanService.setAlarmStyle(context, it)
            }
            Text(
                "Prayers set to a chime show a full-screen alarm that keeps ringing and vibrating until you Dismiss or Snooze (5, 10 or 15 min).",
                fontSize = 13.sp,
                color = muted,
            )
            // Whether overlay permission is granted is checked again on every recomposition, so
            // the hint and button hide once it is granted and the section redraws.
            if (alarmStyle && !Settings.canDrawOverlays(context)) {
                Text(
                    "To pop the alarm up on screen while you're using the phone, allow Deen360 to display over other apps.",
                    fontSize = 12.sp,
                    color = navy,
                    modifier = Modifier.padding(top = 6.dp),
                )
                TextButton(onClick = { openOverlaySettings(columnScope, context) }) { Text("Open permission") }
            }
    }

    /**
     * The package: URI opens the overlay screen for this app itself, not the list of all apps.
     */
    private fun openOverlaySettings(columnScope: ColumnScope, context: Context) {
        // Failures to open the system screen are ignored.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            )
        }
    }
}
