/*
 * Shows a settings panel where the user picks an audio file, imports it through CustomAzan,
 * switches its playback on or off, previews it and removes it. The picker result goes to
 * CustomAzan.import. A returned name leads to the saved state, and null leads to an error message.
 * The composable keeps the stored name, the on flag and a single preview MediaPlayer in remembered
 * state, and the name decides whether the saved controls or the choose prompt are shown. Any live
 * player is released when the panel leaves composition.
 */
package com.draverio.smartazan

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CustomAzanSettings() {
    val ctx = LocalContext.current
    // These values are read from CustomAzan only once, and remember keeps the later UI edits
    // across recompositions.
    var name by remember { mutableStateOf(CustomAzan.name(ctx)) }
    var on by remember { mutableStateOf(CustomAzan.on(ctx)) }
    var msg by remember { mutableStateOf("") }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // The Unit key runs the effect once, so the release happens only when the panel is disposed.
    DisposableEffect(Unit) { onDispose { player?.release() } }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // A null return counts as failure. A non-null name means the file was taken, so
            // playback is switched on right away.
            val n = CustomAzan.import(ctx, uri)
            if (n != null) { name = n; on = true; msg = "Saved – it will play for prayers set to Adhan." }
            else msg = "That file couldn't be played. Try an MP3 or M4A."
        }
    }

    if (name != null) {
        // The toggle changes local state and saves it through setOn in the same callback.
        ToggleRow("🎙 Play my Adhan: $name", on) { on = it; CustomAzan.setOn(ctx, it) }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Text(if (player == null) "▶ Preview" else "■ Stop",
                color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(goldSoft)
                    .clickable {
                        // A non-null player also serves as the "playing" flag, so one tap stops
                        // playback and the next tap starts a new player.
                        if (player != null) { player?.release(); player = null }
                        else CustomAzan.active(ctx)?.let { u ->
                            player = MediaPlayer().apply {
                                // When playback ends on its own, the player releases itself and
                                // clears state, which turns the label back to Preview.
                                setDataSource(ctx, u); setOnCompletionListener { it.release(); player = null }
                                prepare(); start()
                            }
                        }
                    }.padding(horizontal = 10.dp, vertical = 7.dp))
            Text("Replace", color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(goldSoft)
                    .clickable { pick.launch(arrayOf("audio/*")) }.padding(horizontal = 10.dp, vertical = 7.dp))
            Text("Remove", color = orange, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    // Any preview is stopped first, so playback does not continue after the custom
                    // Adhan is removed.
                    player?.release(); player = null
                    CustomAzan.remove(ctx); name = null; on = false
                }.padding(horizontal = 10.dp, vertical = 7.dp))
        }
    } else {
        Text("Choose an audio file on your phone – your own recording or a favourite muezzin.",
            color = muted, fontSize = 13.sp)
        Text("Choose audio file", color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(gold)
                .clickable { pick.launch(arrayOf("audio/*")) }.padding(horizontal = 14.dp, vertical = 9.dp))
    }
    Text("Plays on this phone for prayers set to Adhan. Google speakers keep the Adhan chosen in Settings.",
        color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 8.dp))
    // msg starts empty, so nothing shows here until a pick has been tried.
    if (msg.isNotBlank()) Text(msg, color = emerald, fontSize = 12.sp)
}
