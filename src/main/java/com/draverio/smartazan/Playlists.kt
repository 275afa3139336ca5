/*
 * Keeps user playlists as one JSON array string under the "all" key of the "playlists"
 * preferences. Every change reads the full list through all, transforms it, then passes it to
 * save, which rewrites the whole array and bumps version so Compose readers recompose.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject

/** User playlists of surah ranges, stored as JSON in shared preferences. */
object Playlists {
    data class Item(val s: Int, val from: Int, val to: Int, val whole: Boolean)
    data class List(val id: Long, val name: String, val items: kotlin.collections.List<Item>)

    val version = mutableIntStateOf(0) // bump to recompose when playlists change

    private fun sp(ctx: Context) = ctx.getSharedPreferences("playlists", Context.MODE_PRIVATE)

    /**
     * Any malformed JSON, missing key or wrong type makes the whole call return an empty list, not
     * just skip the bad entry.
     */
    fun all(ctx: Context): kotlin.collections.List<List> = runCatching {
        val ja = JSONArray(sp(ctx).getString("all", "[]"))
        (0 until ja.length()).map { i ->
            val o = ja.getJSONObject(i); val items = o.getJSONArray("items")
            List(o.getLong("id"), o.getString("name"), (0 until items.length()).map { j ->
                val it = items.getJSONObject(j)
                // whole is read with optBoolean, so entries saved without that key come back as
                // false.
                Item(it.getInt("s"), it.getInt("from"), it.getInt("to"), it.optBoolean("whole"))
            })
        }
    }.getOrDefault(emptyList())

    private fun save(ctx: Context, lists: kotlin.collections.List<List>) {
        sp(ctx).edit().putString("all", JSONArray().apply {
            lists.forEach { l -> put(JSONObject().put("id", l.id).put("name", l.name).put("items", JSONArray().apply {
                l.items.forEach { put(JSONObject().put("s", it.s).put("from", it.from).put("to", it.to).put("whole", it.whole)) }
            })) }
        }.toString()).apply()
        version.intValue++
    }

    fun get(ctx: Context, id: Long): List? = all(ctx).find { it.id == id }
    /**
     * The id is the creation time in milliseconds, and the new empty list is appended at the end.
     */
    fun create(ctx: Context, name: String): Long { val id = System.currentTimeMillis(); save(ctx, all(ctx) + List(id, name, emptyList())); return id }
    fun update(ctx: Context, l: List) = save(ctx, all(ctx).map { if (it.id == l.id) l else it })
    fun delete(ctx: Context, id: Long) = save(ctx, all(ctx).filterNot { it.id == id })
    /**
     * Does nothing if no playlist has this id; otherwise the item goes after the existing ones.
     */
    fun add(ctx: Context, id: Long, item: Item) { get(ctx, id)?.let { update(ctx, it.copy(items = it.items + item)) } }

    /** (surah name, detail text) for a playlist item */
    fun label(b: QuranData.Book, it: Item): Pair<String, String> {
        val name = b.surah(it.s).name
        // The whole flag takes priority over the range: item (2, 255, 255, false) gives "2:255",
        // and (2, 1, 5, false) gives "Verses 2:1–5".
        val detail = when {
            it.whole -> "Whole surah · ${it.s}"
            it.from == it.to -> "${it.s}:${it.from}"
            else -> "Verses ${it.s}:${it.from}–${it.to}"
        }
        return name to detail
    }
}
