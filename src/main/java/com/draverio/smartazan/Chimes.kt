/*
 * Lists the pre-prayer warning sounds, resolves an id to one of them, plays a short preview and
 * builds the download address for a sound. A single shared player field holds the current preview,
 * and each new preview releases the previous one first. Bundled tones play to their end; the
 * phone's alarm sound is cut off after five seconds.
 */
package com.draverio.smartazan

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Pre-prayer warning sounds: bundled tones, the phone's alarm sound and a voice option,
 * each with a downloadable file name.
 */
object Chimes {

    data class Chime(val id: String, val label: String, val raw: Int?, val file: String?)

    val ALL = listOf(
        Chime("soft_bell", "Soft bell", R.raw.chime_soft_bell, "chimes/soft_bell.mp3"),
        Chime("wind_chimes", "Wind chimes", R.raw.chime_wind_chimes, "chimes/wind_chimes.mp3"),
        Chime("gentle_tones", "Gentle tones", R.raw.chime_gentle_tones, "chimes/gentle_tones.mp3"),
        Chime("classic_alarm", "Classic alarm", R.raw.chime_classic_alarm, "chimes/classic_alarm.mp3"),
        Chime("system", "Phone's alarm sound", null, null),
        Chime("voice", "Voice: “It's … prayer time”", null, "chimes/soft_bell.mp3")
    )

    /**
     * Unknown ids fall back to the first entry, so get("xyz") returns the soft bell.
     */
    fun get(id: String): Chime = ALL.firstOrNull { it.id == id } ?: ALL.first()

    private var preview: MediaPlayer? = null

    /** Play a few seconds of the chosen sound. */
    fun preview(ctx: Context, id: String) {
        runCatching { preview?.release() }
        val c = get(id)
        if (id == "voice") return // the voice option has no preview
        // MediaPlayer.create can return null, hence the null-safe calls below; with no alarm sound
        // set on the phone, nothing plays.
        val mp = if (c.raw != null) MediaPlayer.create(ctx, c.raw)
        else {
            val u = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM) ?: return
            MediaPlayer.create(ctx, u)
        }
        preview = mp
        // The identity check clears the field only if no newer preview has replaced this player.
        mp?.setOnCompletionListener { it.release(); if (preview === it) preview = null }
        mp?.start()
        // system alarm tones: stop them after 5s
        if (c.raw == null) Handler(Looper.getMainLooper()).postDelayed({
            runCatching { mp?.stop(); mp?.release() }; if (preview === mp) preview = null
        }, 5000)
    }

    fun url(id: String): String {
        val c = get(id)
        // Entries without a file, such as the system sound, use the first entry's file.
        return "https://audio-host.example/azan/" + (c.file ?: ALL[0].file)
    }
}
