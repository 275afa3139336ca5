/*
 * Draws one verse row in a lazy list and wires its taps to playback, favorites and navigation. The
 * caller owns the shared state (current surah, search target, text size, translation toggle and
 * playlist target), and the row reads it while composing. Taps write back through the same
 * objects: the playlist icon sets addTo, memorize calls go, and play or pause goes to QuranAudio.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// one verse in the reader: reference row with play/pause, favorite,
// add to playlist, memorize and share, then the Arabic text and optional translation
internal class ReaderItem(
    private val playing: QuranAudio.Now?,
    private val fav: Int,
    private val surah: MutableState<Int>,
    private val find: MutableState<Boolean>,
    private val targetV: MutableState<Int>,
    private val ctx: Context,
    private val book: QuranData.Book,
    private val go: (QView) -> Unit,
    private val addTo: MutableState<Int?>,
    private val size: MutableState<Float>,
    private val showTr: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list index starts at zero but verse numbers start at one, so index 0 is verse 1.
        val v = index + 1
        // A row counts as playing only when both the audio's surah and verse match and the mode is
        // not SURAH, so whole-surah playback never highlights a single row.
        val isPlaying = playing != null && playing.s == surah.value && playing.v == v && playing.mode != QuranAudio.Mode.SURAH
        // The search target is highlighted only while find is true, even if targetV still holds a
        // verse.
        val isTarget = find.value && v == targetV.value
        val isFav = QuranStore.isFav(ctx, surah.value, v)
        Column(
            Modifier.fillMaxWidth()
                .background(if (isPlaying || isTarget) Playing else Color.Transparent)
                .padding(start = 14.dp, end = 10.dp, top = 6.dp, bottom = 10.dp)
        ) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(Rule))   // subtle divider
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // "surah:verse" chip + sajdah tag
                RefChip("${surah.value}:$v")
                // The set is checked with a (surah, verse) pair, so the tag shows only for that
                // exact verse.
                if (surah.value to v in book.sajdas) Text("  Sajdah", color = GoldText, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // action icons: play/pause, favorite, playlist, memorize, share
                val paused = isPlaying && QuranAudio.paused.value
                SmallIcon(
                    if (isPlaying && !paused) AppIcons.pause else AppIcons.play,
                    if (!isPlaying) "Play from here" else if (paused) "Continue" else "Pause",
                    if (isPlaying) navyDeep else Color(0xFF7C8594),
                    if (isPlaying) gold else Color(0xFFF1ECE1)
                ) {
                    // Tapping the row that is playing toggles pause. Any other row resets repeat
                    // to 1 before starting playback from this verse, so an earlier repeat count
                    // does not carry over.
                    if (isPlaying) QuranAudio.togglePause() else {
                        QuranAudio.repeat.intValue = 1
                        QuranAudio.playVerse(ctx, surah.value, v, true)
                    }
                }
                SmallIcon(
                    AppIcons.heart,
                    "Favorite",
                    Color(if (isFav) 0xFFC0392B else 0xFF7C8594)
                ) { QuranStore.toggleFav(ctx, surah.value, v) }
                // add-to-playlist is its own icon (separate from memorize)
                SmallIcon(AppIcons.playlistAdd, "Add to playlist") { addTo.value = v }
                // memorize opens the memorize view for this verse
                SmallIcon(AppIcons.memorize, "Memorize") { go(QView.Memorize(surah.value, v)) }
                SmallIcon(AppIcons.share, "Share") { share(ctx, book, surah.value, v) }
            }
            // The Arabic font size comes from the shared size state, so one change resizes every
            // row.
            ArabicVerse(book.arabic(surah.value, v), v, size.value)
            // The translation is drawn only while showTr is true.
            if (showTr.value) Text(book.english(surah.value, v), color = Color(0xFF374151), fontSize = 16.sp, lineHeight = 23.sp)
        }
    }
}
