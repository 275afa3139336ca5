/*
 * The paid unlock: true while the Premium subscription is active. Give sets it when it sees an
 * active Premium purchase (and clears it when Play returns none); the value is kept in its own
 * "paid" preferences file, which Backup does not carry, so background paths (alarms, geofences,
 * travel checks) read it without a billing connection and a restore never brings it.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object Paid {
    /** Mirrors the stored value for screens; refreshed by every unlocked and set call. */
    val member: MutableState<Boolean> = mutableStateOf(false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("paid", Context.MODE_PRIVATE)

    fun unlocked(ctx: Context): Boolean =
        prefs(ctx).getBoolean("premium", false).also { if (member.value != it) member.value = it }

    internal fun set(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("premium", on).apply()
        member.value = on
    }
}
