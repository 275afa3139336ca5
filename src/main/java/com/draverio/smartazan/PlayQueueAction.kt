/*
 * Packages a playQueue call for one row as a plain function, reading the loop flag only when
 * invoked and passing the row index along.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableState

class PlayQueueAction(private val ctx: Context, private val list: Playlists.List, private val index: Int, private val loop: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        QuranAudio.playQueue(
            ctx, list.name, list.items, loop.value,
            index
        )
    }
}
