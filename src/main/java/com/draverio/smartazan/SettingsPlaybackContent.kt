/*
 * Renders the playback part of the settings screen as a composable lambda object, whose invoke
 * reads and writes Compose state handed in by the caller. Every toggle, volume change and speaker
 * pick replaces settingsState.value with a copy of AppSettings, so anything reading that state
 * recomposes. Speaker discovery runs in the given coroutine scope: the Scan button raises
 * scanningState first, then passes the found, scanning and message states to scanForSpeakers. The
 * visible speaker list merges the saved castTargets with foundState, and a speaker counts as
 * chosen only when its key is in castTargets.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Playback section of the Settings screen: phone output, speaker output and speaker selection.
internal class SettingsPlaybackContent(
    private val settingsState: MutableState<AppSettings>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val scanningState: MutableState<Boolean>,
    private val foundState: MutableState<List<CastTarget>>,
    private val messageState: MutableState<String>,
    private val showIpDialogState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                Text(
                    "Turn on both to play on your phone and your speakers at the same time.",
                    color = muted, fontSize = 13.sp
                )

                // Each handler builds a new AppSettings with copy instead of changing fields in
                // place, because Compose only sees a change when a new value is assigned to the
                // MutableState.
                ToggleRow(
                    "📱 Play on this phone",
                    settingsState.value.playOnPhone
                ) { settingsState.value = settingsState.value.copy(playOnPhone = it) }
                // The phone volume row shows only while phone output is on. Turning output off
                // keeps phoneVolume in the settings, so the old level comes back when it is turned
                // on again.
                if (settingsState.value.playOnPhone) {
                    VolumeRow("Phone volume", settingsState.value.phoneVolume) {
                        settingsState.value = settingsState.value.copy(phoneVolume = it)
                    }
                }

                ToggleRow(
                    "🔊 Play on Google Nest / Chromecast",
                    settingsState.value.playOnCast
                ) { settingsState.value = settingsState.value.copy(playOnCast = it) }
                // The whole speaker block is hidden while playOnCast is false. castVolume and
                // castTargets stay in the settings, so the saved speakers reappear unchanged when
                // it is turned back on.
                if (settingsState.value.playOnCast) {
                    VolumeRow("Speaker volume", settingsState.value.castVolume) {
                        settingsState.value = settingsState.value.copy(castVolume = it)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // scanningState is set before launching, so the button disables at once
                        // and a second tap cannot start another scan. The launched work receives
                        // the same states so it can post its results.
                        OutlinedButton(
                            onClick = {
                                scanningState.value = true
                                scope.launch { scanForSpeakers(context, foundState, scanningState, messageState) }
                            },
                            enabled = !scanningState.value
                        ) {
                            // While a scan runs, the button shows a small spinner and "Scanning…"
                            // in place of the Scan label.
                            if (scanningState.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(18.dp),
                                    strokeWidth = 2.dp,
                                    color = orange
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Scanning…")
                            } else {
                                Text("🔍 Scan")
                            }
                        }
                        // This only raises the flag. The dialog itself belongs to whatever
                        // observes showIpDialogState.
                        OutlinedButton(onClick = { showIpDialogState.value = true }) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = "Add speaker by IP",
                                tint = muted,
                                modifier = Modifier.height(18.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("Add by IP")
                        }
                    }

                    // Saved speakers first, then newly found ones, without duplicates
                    val all = (settingsState.value.castTargets + foundState.value)
                        .distinctBy { it.key }
                    // The hint appears only when there are no saved speakers and the scan has
                    // found nothing yet.
                    if (all.isEmpty()) {
                        Text(
                            "Tap Scan to find your speakers.",
                            color = muted, fontSize = 13.sp
                        )
                    }
                    // Example: with saved [A] and found [A with a new name, B], distinctBy keeps
                    // the first entry for each key, giving [A, B]. A shows as checked and B as
                    // unchecked. Tapping B makes castTargets [A, B].
                    all.forEach { dev ->
                        val checked = settingsState.value.castTargets.any { it.key == dev.key }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The click reads settingsState again, so the newest settings
                                    // are copied. checked, though, is the value computed when this
                                    // row was composed.
                                    val current = settingsState.value
                                    // Unchecking removes every saved entry that has this key.
                                    // Checking appends the speaker to the end of castTargets.
                                    val list = if (checked) {
                                        current.castTargets.filterNot { it.key == dev.key }
                                    } else {
                                        current.castTargets + dev
                                    }
                                    settingsState.value = current.copy(castTargets = list)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // With onCheckedChange null, the box has no handler of its own, so the
                            // whole row's clickable handles the toggle.
                            Checkbox(
                                checked = checked,
                                onCheckedChange = null,
                                colors = CheckboxDefaults.colors(checkedColor = orange)
                            )
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(dev.name, color = navy, fontWeight = FontWeight.SemiBold)
                                // Showing host and port tells apart speakers that share a display
                                // name.
                                Text(
                                    "${dev.host}:${dev.port}", color = muted, fontSize = 13.sp
                                )
                            }
                        }
                    }
                    Text(
                        "Speakers play the Adhan straight from media.example.",
                        color = muted, fontSize = 13.sp
                    )
                    SameWifiNote()
                }

    }
}
