/*
 * Persists tasbih state in the private "tasbih" SharedPreferences, with per-dhikr counts under
 * "c_" keys, targets under "t_" keys, and a running total.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences

/** Tiny persistent store for tasbih counts, targets + overall counter. */
internal object TasbihStore {
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("tasbih", Context.MODE_PRIVATE)

    fun count(ctx: Context, id: String): Int = prefs(ctx).getInt("c_$id", 0)
    fun setCount(ctx: Context, id: String, n: Int) = prefs(ctx).edit().putInt("c_$id", n).apply()

    /**
     * Falls back to the Dhikr's default target until one has been saved.
     */
    fun target(ctx: Context, d: Dhikr): Int =
        prefs(ctx).getInt("t_${d.id}", d.target)

    fun setTarget(ctx: Context, id: String, n: Int) = prefs(ctx).edit().putInt("t_$id", n).apply()

    fun total(ctx: Context): Long = prefs(ctx).getLong("total", 0L)
    /**
     * Reads the current total and stores it plus one; apply() writes asynchronously.
     */
    fun addTotal(ctx: Context) = prefs(ctx).edit().putLong("total", total(ctx) + 1).apply()
}
