/*
 * Keeps a single user-imported Adhan as one fixed file in app storage, with its display name and
 * an on flag in preferences. Import copies the file, checks that it plays, then records the name
 * and switches it on. Playback uses it only while the flag is on and the file exists.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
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
import java.io.File
import java.io.FileOutputStream

/** A user-imported Adhan, copied into app-private storage. */
object CustomAzan {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("custom_azan", Context.MODE_PRIVATE)
    private fun file(ctx: Context) = File(ctx.filesDir, "my_azan.audio")

    /**
     * Returns null when the file is gone, even if a name is still saved.
     */
    fun name(ctx: Context): String? = prefs(ctx).getString("name", null)?.takeIf { file(ctx).exists() }
    fun on(ctx: Context) = prefs(ctx).getBoolean("on", false)
    fun setOn(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("on", v).apply()

    fun active(ctx: Context): Uri? = if (on(ctx) && file(ctx).exists()) Uri.fromFile(file(ctx)) else null

    /**
     * Any failure, such as an unreadable stream or unplayable audio, returns null and leaves the
     * saved name and flag unchanged.
     */
    fun import(ctx: Context, uri: Uri): String? = runCatching {
        // Falls back to "My Adhan" when the query gives no cursor or no row.
        val n = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "My Adhan"
        // The copy is checked first and only then moved onto the one fixed file, so a new import
        // replaces the previous one only when it plays.
        val copy = File(ctx.filesDir, "my_azan.import")
        ctx.contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(copy).use { input.copyTo(it) } }
        MediaPlayer().apply { try { setDataSource(ctx, Uri.fromFile(copy)); prepare() } finally { release() } } // validate
        copy.renameTo(file(ctx))
        prefs(ctx).edit().putString("name", n).putBoolean("on", true).apply()
        n
    }.getOrNull()

    /**
     * Clearing the preferences drops both the name and the on flag.
     */
    fun remove(ctx: Context) { file(ctx).delete(); prefs(ctx).edit().clear().apply() }
}

/*
 * Shows a settings panel where the user picks an audio file, imports it through CustomAzan,
 * switches its playback on or off, previews it and removes it. The picker result goes to
 * CustomAzan.import. A returned name leads to the saved state, and null leads to an error message.
 * The composable keeps the stored name, the on flag and a single preview MediaPlayer in remembered
 * state, and the name decides whether the saved controls or the choose prompt are shown. Any live
 * player is released when the panel leaves composition.
 */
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
