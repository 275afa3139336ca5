/*
 * Streams one recitation MP3 at a time through a single MediaPlayer and publishes its state as two
 * Compose states: loading while preparing, playing after start. play always calls stop first,
 * which releases the old player and clears both states before a new one is built. The listeners
 * compare against the current player, so callbacks from a replaced player change nothing.
 */
package com.draverio.smartazan

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * App-wide recitation audio player. Plays a Hisn Al-Muslim azkar recitation
 * MP3 directly from URL streaming and tracks the active id so the UI can
 * show a spinner while buffering and a Stop affordance once playing.
 *
 * Only one item plays at a time — tapping another id stops the current one.
 */
object Recitation {
    private const val BASE_URL = "https://recitations.example/azan/hisn/"

    /** Canonical id currently buffering... */
    var loading: MutableState<Int?> = mutableStateOf<Int?>(null)
    /** ...or currently playing, or null. */
    var playing: MutableState<Int?> = mutableStateOf<Int?>(null)

    private var player: MediaPlayer? = null

    fun toggle(canonical: Int) {
        // A second tap on the same id stops it, whether it is still buffering or already playing.
        // Any other id starts fresh through play.
        if (playing.value == canonical || loading.value == canonical) stop() else play(canonical)
    }

    fun play(canonical: Int) {
        stop()
        loading.value = canonical
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource("$BASE_URL$canonical.mp3")
            // The identity check drops a prepare callback from a player that stop or a later play
            // already replaced, so a stale player never starts or sets state.
            p.setOnPreparedListener { mp ->
                if (player === mp) {
                    loading.value = null
                    playing.value = canonical
                    mp.start()
                }
            }
            p.setOnCompletionListener { mp -> if (player === mp) stop() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener { mp, _, _ ->
                if (player === mp) stop()
                true
            }
            p.prepareAsync()
        } catch (e: Exception) {
            // A setup failure, such as from setDataSource, releases the half-built player and
            // clears loading.
            stop()
        }
    }

    fun stop() {
        // stop and release are wrapped separately, so a stop that throws in a bad state still lets
        // release run.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        playing.value = null
        loading.value = null
    }
}
