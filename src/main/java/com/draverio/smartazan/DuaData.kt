/*
 * Supplies the Duas JSON, preferring a loaded copy over the bundled asset, and deterministically
 * picks one (chapter, item) pair per day.
 */
package com.draverio.smartazan

import android.content.Context
import org.json.JSONObject
import java.time.LocalDate

// Data for the Duas section (dua.json), loaded through SiteData.
object DuaData {

    /**
     * The !! throws NullPointerException if the bundled asset is absent, and load's fallback
     * depends on this.
     */
    fun bundled(ctx: Context): JSONObject = SiteData.bundled(ctx, "dua.json")!!

    // Loaded copy if available, else the bundled baseline.
    suspend fun load(ctx: Context): JSONObject = SiteData.load(ctx, "dua.json", "chapters") ?: bundled(ctx)

    // One deterministic Dua of the day as (chapter object, item object): the same dua for a whole day,
    // picked as pool[(dayOfYear*7 + year) % pool.size] from items whose Arabic text is 20..260 characters
    // long and does not contain "قَالَ".
    fun daily(o: JSONObject, day: LocalDate = LocalDate.now()): Pair<JSONObject, JSONObject> {
        val chapters = o.getJSONArray("chapters")
        val items = ArrayList<Pair<JSONObject, JSONObject>>() // chapter × item
        // Flattening into pairs keeps each picked item's chapter alongside it.
        for (ch in chapters.objs()) for (it in ch.getJSONArray("items").objs()) items.add(ch to it)
        val pool = items.filter {
            val dua = it.second
            val n = dua.getString("arabic").length
            n in 20..260 && !dua.getString("arabic").contains("قَالَ")
        }
        // Example: day 10 of 2024 gives 70+2024=2094, which is index 94 for 100 items. An empty
        // pool throws ArithmeticException.
        return pool[(day.dayOfYear * 7 + day.year) % pool.size]
    }
}
