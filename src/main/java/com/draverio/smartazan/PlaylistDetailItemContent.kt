/*
 * Draws the control row for a playlist's detail view: a play button, an add button and a loop
 * toggle, with a hint line shown while looping is on. The play button either starts the whole list
 * through QuranAudio.playQueue or, when playingThis is set, toggles pause on the current playback.
 * The loop flag lives in the shared loop state. A tap on the toggle both recolours it and
 * changes the value handed to playQueue on the next start. The add button only hands navigation
 * off through go.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * PlaylistDetailItemContent:
 * This class creates the content for the Play all, Add and Loop item in the playlist detail view.
 */
internal class PlaylistDetailItemContent(
    private val playingThis: Boolean,
    private val list: Playlists.List,
    private val ctx: Context,
    private val go: (QView) -> Unit,
    private val id: Long,
    private val loop: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The two wide buttons split the free width equally through weight(1f), while the loop
        // toggle keeps only its own padded size.
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                // While this list is the audio that's playing, the
                // button doubles as a Pause / Continue toggle.
                if (playingThis && !QuranAudio.paused.value) "❚❚ Pause"
                else if (playingThis) "▶ Continue"
                else "▶ Play all",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(navyDeep)
                    .clickable(enabled = list.items.isNotEmpty()) {
                        // playingThis is fixed when this object is built, so a tap pauses or
                        // resumes the current audio, or else starts the list with the loop setting
                        // current at tap time. Clicking is disabled for an empty list.
                        if (playingThis) QuranAudio.togglePause()
                        else QuranAudio.playQueue(ctx, list.name, list.items, loop.value)
                    }.padding(vertical = 12.dp),
                color = gold, fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Only navigates: it asks go to show the PlaylistAdd view for this playlist's id,
            // leaving playback alone.
            Text(
                "＋ Add",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, gold, RoundedCornerShape(12.dp))
                    .clickable { go(QView.PlaylistAdd(id)) }
                    .padding(vertical = 12.dp),
                color = GoldText, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // Loop-playlist toggle.
            Text(
                "🔁",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (loop.value) Chip else Color.White)
                    .border(
                        1.dp,
                        if (loop.value) gold else Color(0xFFE5DCC8),
                        RoundedCornerShape(12.dp)
                    )
                    .clickable { loop.value = !loop.value }
                    .padding(12.dp),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
        // Reading loop.value here and in the toggle subscribes this composable to it, so
        // flipping the toggle recomposes both the colours and this hint.
        if (loop.value) {
            Text(
                "Repeats the playlist when it ends",
                modifier = Modifier.padding(horizontal = 14.dp),
                color = Sub, fontSize = 12.sp
            )
        }
    }
}
