/*
 * Builds a JSON snapshot of the phone's prayer schedule and tracking state and writes it to the
 * Data Layer as one urgent item. push hands the work to a background scope that calls pushNow.
 * pushNow stops early when no watch is connected or there is no location. Otherwise it reads
 * AppSettings, PrayerTimes, Tracker and Reminders for each day and stores the result as a single
 * string field.
 */
package com.draverio.smartazan

import android.content.Context

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone side → Wear OS sync.
 *
 * Publishes the phone's prayer state to connected watches as a Data Layer
 * DataItem at [PATH_STATE]: for each day from yesterday through six days ahead,
 * the Hijri date, Ramadan flag, prayer and sunrise times, the prayed mask and
 * the qada (made-up) mask.
 */
object WearSync {

    const val PATH_REFRESH = "/deen360/refresh"

    const val PATH_STATE = "/deen360/state"        // phone → watches

    const val PATH_TICK = "/deen360/tick"

    /**
     * SupervisorJob stops one failed push from cancelling the scope for later pushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire-and-forget: publish the prayer state to connected watches. */
    fun push(ctx: Context) {
        // Only the application context is captured, so the launched coroutine does not keep an
        // Activity alive.
        val app = ctx.applicationContext
        scope.launch { runCatching { pushNow(app) } }
    }

    suspend fun pushNow(ctx: Context) {
        // Only worth pushing if a watch is actually paired/connected.
        val connected = runCatching {
            // If the node query fails, it is treated as having no watches, so nothing is
            // published.
            Wearable.getNodeClient(ctx).connectedNodes.await()
        }.getOrDefault(emptyList())
        if (connected.isEmpty()) return

        val s = AppSettings.load(ctx)
        if (!s.hasLocation) return                       // nothing to offer until a location exists

        val today = LocalDate.now()
        // Publish yesterday through six days ahead; days whose times can't be
        // computed are skipped.
        val days = JSONArray()
        // Offsets run from -1 through 6, giving eight days.
        for (i in -1 until 7) {
            val d = today.plusDays(i.toLong())
            val info = runCatching { PrayerTimes.dayInfo(ctx, s, d) }.getOrNull() ?: continue
            val o = JSONObject()
            o.put("date", d.toString())
            o.put("hijri", info.hijriText)
            o.put("ramadan", info.hijriMonth == 9)
            // Times are stored as epoch milliseconds, and a prayer missing from info.times is left
            // out.
            val t = JSONObject()
            (PRAYERS + "Sunrise").forEach { p ->
                info.times[p]?.let { t.put(p, it.toInstant().toEpochMilli()) }
            }
            o.put("times", t)
            o.put("prayed", Tracker.mask(ctx, d))
            // Bit i is set when PRAYERS[i] was made up. For example, if the first and third
            // prayers were made up, the mask is 1 or 4 = 5.
            val qada = (0 until 5).fold(0) { acc, i ->
                acc or (if (Reminders.madeUp(ctx, d, PRAYERS[i])) 1 shl i else 0)
            }
            o.put("qada", qada)
            days.put(o)
        }

        val state = JSONObject().apply {
            put("updated", System.currentTimeMillis())
            put("place", s.address)
            // The lat and lng keys are left out when the coordinates are null.
            s.latitude?.let { put("lat", it) }
            s.longitude?.let { put("lng", it) }
            put("days", days)
        }

        // A fresh "t" timestamp makes each publish differ from the previous item.
        val req = PutDataMapRequest.create(PATH_STATE).apply {
            dataMap.putString("json", state.toString())
            dataMap.putLong("t", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()    // publish to the watch NOW, not on the delivery schedule

        // A failed write throws here, and push discards that exception.
        Wearable.getDataClient(ctx).putDataItem(req).await()
    }
}
