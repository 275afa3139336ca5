/*
 * Passes Playlists.update a copy without the item at index; an index matching no position keeps
 * every item.
 */
package com.draverio.smartazan

import android.content.Context

class RemoveItemAction(private val ctx: Context, private val list: Playlists.List, private val index: Int): () -> Unit {
    override fun invoke() {
        val n = ArrayList<Playlists.Item>()
        for ((i, x) in list.items.withIndex())
            if (i != index) n.add(x)
        Playlists.update(ctx, list.copy(items = n))
    }
}
