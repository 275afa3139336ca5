package com.draverio.deen360.wear

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// The watch's prayer log, kept in the phone's snapshot through State.toggle.
object TickLog {
    private var cached: Pair<Context, Flow<Map<String, Boolean>>>? = null

    suspend fun record(ctx: Context, date: LocalDate, prayer: String, late: Boolean) =
        State.toggle(ctx, date, prayer, asQada = late)

    suspend fun clear(ctx: Context, date: LocalDate, prayer: String) = State.toggle(ctx, date, prayer)

    /** "yyyy-MM-dd|Prayer" → true when made up, false when on time; unlogged prayers are absent. */
    fun flow(ctx: Context): Flow<Map<String, Boolean>> {
        val app = ctx.applicationContext
        cached?.let { if (it.first === app) return it.second }
        return callbackFlow {
            val p = app.getSharedPreferences("state", Context.MODE_PRIVATE)
            val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(log(app)) }
            trySend(log(app))
            p.registerOnSharedPreferenceChangeListener(l)
            awaitClose { p.unregisterOnSharedPreferenceChangeListener(l) }
        }.also { cached = app to it }
    }

    private fun log(ctx: Context): Map<String, Boolean> =
        State.days(ctx).flatMap { d ->
            PRAYERS.filter { d.done(it) }.map { "${d.date}|$it" to (d.qada and (1 shl PRAYERS.indexOf(it)) != 0) }
        }.toMap()
}
