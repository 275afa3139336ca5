/*
 * Plays Quran recitation through a single MediaPlayer: one verse, a run of verses, whole surahs in
 * sequence, or a queue of playlist items. Every request goes through start, which releases the
 * previous player, sets the observable now, loading and paused state, and prepares the next file
 * asynchronously. The completion listener calls next, which uses the mode, the repeat count and
 * endVerse to replay, advance or stop. A failed load retries the same position at the next
 * bitrate, and each change is passed to QuranAudioService.update so the notification follows the
 * player.
 */
package com.draverio.smartazan

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** Verse-by-verse / surah playback from the cdn.islamic.network audio CDN.
 *  Kept alive in the background by [QuranAudioService] (a mediaPlayback
 *  foreground service) so recitation survives the screen turning off. */
object QuranAudio {

    data class Reciter(val id: String, val name: String)
    enum class Mode { VERSE, CONTINUE, SURAH }
    /**
     * Position being played: s is the surah number and v the verse within it, with v set to 0 in
     * SURAH mode.
     */
    data class Now(val mode: Mode, val s: Int, val v: Int)

    val RECITERS = listOf(
        Reciter("ar.alafasy", "Mishary Alafasy"),
        Reciter("ar.abdulbasitmurattal", "Abdul Basit (Murattal)"),
        Reciter("ar.abdurrahmaansudais", "Abdur-Rahman As-Sudais"),
        Reciter("ar.husary", "Mahmoud Al-Husary"),
    )
    // Bitrates tried in this order; the next one is used if a CDN file fails to load.
    private val BITRATES = listOf(128, 64, 192)

    /**
     * Null means nothing is playing, and QuranAudioService checks exactly that to leave the
     * foreground.
     */
    val now = mutableStateOf<Now?>(null)
    val loading = mutableStateOf(false)
    /** true while playback is paused */
    val paused = mutableStateOf(false)
    /** Times to play each verse (for a single verse, 0 repeats it without end). */
    val repeat = mutableIntStateOf(1)
    /**
     * Plays of the current verse so far, compared with repeat in next; it is reset to 0 by every
     * new request and every new verse.
     */
    private var played = 0

    private var player: MediaPlayer? = null
    /**
     * Last verse to play in CONTINUE mode; 0 means play on to the end of the surah.
     */
    private var endVerse: Int = 0
    /**
     * Application context saved by the latest start, so completion callbacks and stop can reach
     * the service without an Activity.
     */
    private var app: Context? = null

    // ── queue: play marked verse ranges / whole selected surahs back-to-back ──
    private var queue: List<Playlists.Item> = emptyList()
    /**
     * Index of the queue item now playing, kept within the queue size by playQueue and
     * advanceQueue.
     */
    private var qIndex = 0
    /**
     * When set, advanceQueue wraps from the last item back to index 0 instead of ending.
     */
    private var qLoop = false
    val queueTitle = mutableStateOf<String?>(null)

    fun reciter(ctx: Context): Reciter {
        val id = ctx.getSharedPreferences("quran", Context.MODE_PRIVATE).getString("reciter", RECITERS[0].id)
        // An unknown or missing stored id falls back to the first reciter.
        return RECITERS.firstOrNull { it.id == id } ?: RECITERS[0]
    }

    fun setReciter(ctx: Context, id: String) {
        ctx.getSharedPreferences("quran", Context.MODE_PRIVATE).edit().putString("reciter", id).apply()
        // url reads the reciter at each start, so stopping here means the next playback uses the
        // new id.
        stop()
    }

    /** Play marked ranges / selected surahs one after another. */
    fun playQueue(ctx: Context, title: String, items: List<Playlists.Item>, loop: Boolean, startAt: Int = 0) {
        if (items.isEmpty()) return
        repeat.intValue = 1   // a new playlist always starts fresh (each item plays once)
        queue = items
        // startAt is clamped, so startAt 7 with 3 items starts at index 2.
        qIndex = startAt.coerceIn(0, items.size - 1)
        qLoop = loop
        queueTitle.value = title
        playQueueItem(ctx)
    }

    /** Current queue index (0-based) and total, or null when no queue is playing. */
    fun queuePosition(): Pair<Int, Int>? =
        if (queue.isEmpty()) null else (qIndex to queue.size)

    private fun playQueueItem(ctx: Context) {
        val it = queue[qIndex]
        played = 0
        // Whole-surah items play in SURAH mode; range items use CONTINUE with endVerse set, so
        // next stops at it.to and then calls advanceQueue.
        if (it.whole) {
            endVerse = 0   // 0 = whole surah
            start(ctx, Now(Mode.SURAH, it.s, 0), 0)
        } else {
            endVerse = it.to
            start(ctx, Now(Mode.CONTINUE, it.s, it.from), 0)
        }
    }

    /** Advance to the next queue item, or stop. Returns true if playback continues. */
    private fun advanceQueue(): Boolean {
        val ctx = app ?: return false
        if (queue.isEmpty()) return false
        // With 3 items at index 2, loop wraps to 0; without loop, false tells the caller to stop.
        val next = if (qIndex + 1 < queue.size) qIndex + 1
                   else if (qLoop) 0
                   else return false
        qIndex = next
        playQueueItem(ctx)
        return true
    }

    private fun clearQueue() {
        queue = emptyList()
        qIndex = 0
        queueTitle.value = null
    }

    fun playVerse(ctx: Context, s: Int, v: Int, continueAfter: Boolean, until: Int = 0) {
        // A direct request cancels any playlist, so completion never jumps to a queue item.
        clearQueue()
        // "Play verse" plays exactly that one verse (then stops — or repeats, when
        // repeat is on). "Continue" keeps playing on to the end of the surah
        // (or to `until`, when given).
        endVerse = until
        played = 0
        start(ctx, Now(if (continueAfter) Mode.CONTINUE else Mode.VERSE, s, v), 0)
    }

    fun playSurah(ctx: Context, s: Int) {
        clearQueue()
        endVerse = 0
        played = 0
        start(ctx, Now(Mode.SURAH, s, 0), 0)
    }

    /** Pause if playing, resume if paused. */
    fun togglePause() {
        val mp = player ?: return
        // A player error from pause or start is swallowed and leaves paused unchanged; the
        // notification is refreshed either way.
        try {
            if (mp.isPlaying) {
                mp.pause(); paused.value = true
            } else {
                mp.start(); paused.value = false
            }
        } catch (_: Exception) {}
        app?.let { QuranAudioService.update(it) }
    }

    private fun url(ctx: Context, n: Now, bitrate: Int): String {
        val r = reciter(ctx).id
        // SURAH mode fetches one file per surah. Verses use a file numbered by the global verse
        // index plus one, so index 0 gives file 1; without cached QuranData the index falls back
        // to 0.
        return if (n.mode == Mode.SURAH)
            "https://cdn.islamic.network/quran/audio-surah/$bitrate/$r/${n.s}.mp3"
        else {
            val book = QuranData.cached()
            val global = book?.global(n.s, n.v) ?: 0
            "https://cdn.islamic.network/quran/audio/$bitrate/$r/${global + 1}.mp3"
        }
    }

    private fun start(ctx: Context, n: Now, attempt: Int) {
        // Releasing first keeps one MediaPlayer at a time, and the player === checks in the
        // listeners ignore callbacks from replaced players.
        release()
        app = ctx.applicationContext
        now.value = n
        loading.value = true
        paused.value = false
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // keep the CPU awake for the (long) download + buffering so playback
            // survives the screen turning off / the phone going idle
            mp.setWakeMode(ctx.applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            // attempt indexes BITRATES, so it must stay below the list size.
            mp.setDataSource(url(ctx, n, BITRATES[attempt]))
            mp.setOnPreparedListener { if (player === it) { loading.value = false; it.start(); QuranAudioService.update(ctx) } }
            mp.setOnCompletionListener { p -> if (player === p) next() }
            mp.setOnErrorListener { p, _, _ ->
                if (player === p) {
                    // Retries the same position at 128, then 64, then 192, then stops. Returning
                    // true marks the error as handled, so MediaPlayer does not also fire
                    // completion.
                    if (attempt + 1 < BITRATES.size) start(ctx, n, attempt + 1) else stop()
                }
                true
            }
            mp.prepareAsync()
            // show the service/notification right away (as Loading) while it buffers
            QuranAudioService.update(ctx)
        } catch (e: Exception) {
            // A setup failure such as setDataSource throwing stops playback without trying another
            // bitrate.
            stop()
        }
    }

    private fun next() {
        // Missing context, position or book data ends playback.
        val ctx = app ?: run { stop(); return }
        val n = now.value ?: run { stop(); return }
        val b = QuranData.cached() ?: run { stop(); return }
        when (n.mode) {
            Mode.SURAH -> {
                // In a queue, a finished surah moves to the next item. Otherwise surahs run on
                // through 114 and then stop.
                if (queue.isNotEmpty()) { if (!advanceQueue()) stop() }
                else if (n.s < 114) start(ctx, n.copy(s = n.s + 1), 0)
                else stop()
            }
            Mode.VERSE -> {
                // a single verse: play it again until the repeat count is reached
                played++
                if (repeat.intValue == 0 || played < repeat.intValue) start(ctx, n, 0)
                else stop()
            }
            Mode.CONTINUE -> {
                // repeat this verse while under the per-verse count before advancing
                played++
                if (repeat.intValue > 1 && played < repeat.intValue) {
                    start(ctx, n, 0); return
                }
                played = 0
                val last = if (endVerse > 0) endVerse else b.surah(n.s).count
                when {
                    // After the last verse, a queue goes on with its next item; without one,
                    // playback stops.
                    n.v < last -> start(ctx, n.copy(v = n.v + 1), 0)
                    advanceQueue() -> { /* playing next queue item */ }
                    else -> stop()
                }
            }
        }
    }

    private fun release() {
        // Each step is guarded on its own, so player is still nulled if stop or release throws.
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    fun stop() {
        // Resets all observable state to idle, and now becoming null makes the service leave the
        // foreground.
        clearQueue()
        release()
        now.value = null
        loading.value = false
        paused.value = false
        app?.let { QuranAudioService.update(it) }   // stop the foreground service
    }
}
