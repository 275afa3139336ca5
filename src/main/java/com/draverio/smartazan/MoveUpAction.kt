/*
 * Moves one item a slot earlier and passes a copy to Playlists.update; for [a, b, c] with index 2
 * the result is [a, c, b].
 */
package com.draverio.smartazan

import android.content.Context

class MoveUpAction(private val ctx: Context, private val list: Playlists.List, private val index: Int): () -> Unit {
    override fun invoke() {
        val n = list.items.toMutableList()
        n.add(index - 1, n.removeAt(index)) // move up
        Playlists.update(ctx, list.copy(items = n))
    }
}
