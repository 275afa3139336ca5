/*
 * Maps a prayer to its bundled voice clip, which can either be copied to an MP3 file in app
 * storage or played once as a preview. rawFor is the lookup both paths share, and it keys on the
 * prayer's label. The preview player is held in object state, so starting a new preview releases
 * the previous one.
 */
package com.draverio.smartazan

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Human‑voice ("spoken") alarm mode.
 *
 * Each prayer has a voice clip bundled in res/raw.
 */
object SpokenAlarm {

    /** Id of the spoken-voice alarm. */
    const val ID = "voice"

    fun phrase(prayer: String): String = "It's ${prayerLabel(prayer)} time."

    /** The bundled voice clip for this prayer. */
    fun rawFor(prayer: String): Int = when (prayerLabel(prayer)) {
        "Fajr" -> R.raw.voice_fajr
        "Dhuhr" -> R.raw.voice_dhuhr
        "Asr" -> R.raw.voice_asr
        "Maghrib" -> R.raw.voice_maghrib
        "Isha" -> R.raw.voice_isha
        else -> if (prayer == "Dhuhr") R.raw.voice_jumuah else R.raw.voice_dhuhr
    }

    /** Copies the bundled clip to a file under filesDir (once); null on failure. */
    suspend fun file(ctx: Context, prayer: String): File? = withContext(Dispatchers.IO) {
        // Any failure here, such as a missing resource or an IO error, makes the result null
        // instead of throwing.
        runCatching {
            val raw = rawFor(prayer)
            val dir = File(ctx.filesDir, "voice").apply { mkdirs() }
            val f = File(dir, "${ctx.resources.getResourceEntryName(raw)}.mp3")
            // A missing or zero-length file is rewritten, while an existing non-empty file is
            // reused as is.
            if (!f.exists() || f.length() == 0L) {
                ctx.resources.openRawResource(raw).use { ins ->
                    f.outputStream().use { ins.copyTo(it) }
                }
            }
            f
        }.getOrNull()
    }

    /** Preview of the prayer's voice clip (plays it once). Auto-releases. */
    private var preview: MediaPlayer? = null
    suspend fun preview(ctx: Context, prayer: String) = withContext(Dispatchers.Main) {
        // Releasing the previous player first keeps only one preview sounding at a time.
        runCatching { preview?.release() }
        preview = MediaPlayer.create(ctx, rawFor(prayer))?.apply {
            // The field is cleared only if it still holds this player, so a newer preview is kept.
            setOnCompletionListener { it.release(); if (preview === it) preview = null }
            start()
        }
    }
}

/** Plays the prayer's spoken alarm once, as the settings preview does for the other chimes. */
suspend fun playVoiceAlarm(ctx: Context, prayer: String) = SpokenAlarm.preview(ctx, prayer)
