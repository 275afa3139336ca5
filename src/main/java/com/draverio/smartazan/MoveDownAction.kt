/*
 * Moves one item a slot later and passes a copy to Playlists.update; for [a, b, c] with index 0
 * the result is [b, a, c].
 */
package com.draverio.smartazan

import android.content.Context

class MoveDownAction(private val ctx: Context, private val list: Playlists.List, private val index: Int): () -> Unit {
    override fun invoke() {
        val n = list.items.toMutableList()
        n.add(index + 1, n.removeAt(index)) // move down
        Playlists.update(ctx, list.copy(items = n))
    }
}
