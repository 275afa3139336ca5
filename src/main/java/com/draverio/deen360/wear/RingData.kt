/*
 * Turns the prayer-window view from Phase into watch-face complication data. Windows, clipped to
 * the view's from..to span, become colored arcs on a 12-hour dial. Those arcs are rasterized into
 * 720 half-degree cells and run-length encoded, while labels pack each window's status, angle and
 * text into ranged values for five slots. Each call fetches Phase.view again for the given time.
 */
package com.draverio.deen360.wear

import android.content.ComponentName
import android.content.Context

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Shared data for the prayer-ring complications: the colored ring pieces, their
 * 720-step timeline, the per-slot labels and the complication builders.
 */
object RingData {

    const val TRACK = 0xFF0F1C3A.toInt()
    private const val SEP = 0xFF0B1630.toInt()
    /**
     * Palette roles by index: 0 is elapsed windows, 1 is the rest of the current window, 2 is its
     * elapsed part, and 3 is upcoming windows.
     */
    private val DAY = intArrayOf(0xFF1A2546.toInt(), 0xFF155E40.toInt(), 0xFF25A36D.toInt(), 0xFF2F4A8F.toInt())
    private val NIGHT = intArrayOf(0xFF1A2546.toInt(), 0xFF24285C.toInt(), 0xFF4E56AA.toInt(), 0xFF967634.toInt())

    /** Angle in degrees (0..360) of a time on a 12-hour dial. */
    fun clock(t: ZonedDateTime): Float =
        (((t.hour % 12) * 60 + t.minute + t.second / 60f) / 720f) * 360f

    data class Piece(val a0: Float, val a1: Float, val color: Int)

    fun pieces(ctx: Context, now: ZonedDateTime): List<Piece>? {
        val v = Phase.view(ctx, now) ?: return null
        val pal = if (v.night) NIGHT else DAY
        val out = mutableListOf<Piece>()
        for (w in v.windows) {
            val s = maxOf(w.start, v.from)
            val e = minOf(w.end, v.to)
            if (!e.isAfter(s)) continue
            val a0 = clock(s)
            var a1 = clock(e)
            // Clipped windows that cross 12 o'clock are unwrapped, so 11:00 to 1:00 gives a0 330
            // and a1 30, which is lifted to 390.
            if (a1 <= a0) a1 += 360f
            // Current means now lies in [start, end) of the unclipped window, and past means the
            // window ended at or before now.
            val cur = !now.isBefore(w.start) && now.isBefore(w.end)
            val past = !w.end.isAfter(now)
            // Duha arcs use the track color and skip the separator mark.
            if (w.kind == Phase.Kind.DUHA) { out += Piece(a0, a1, TRACK); continue }
            val fajrGap = v.night && w.name == "FAJR"
            val c = if (cur) (if (fajrGap) DAY[1] else pal[1]) else (if (past) pal[0] else pal[3])
            if (cur) {
                // The current arc splits at now, and ah is unwrapped like a1 so the elapsed part
                // runs forward from a0.
                var ah = clock(now); if (ah < a0) ah += 360f
                out += Piece(a0, ah, if (fajrGap) DAY[2] else pal[2]); out += Piece(ah, a1, c)
            } else out += Piece(a0, a1, c)
            // Separator mark at the window's start, about 0.9° wide.
            out += Piece(a0, a0 + 0.9f, SEP)
        }
        return out
    }

    /** The pieces painted onto a 720-step (half-degree) timeline, compressed into
     *  (length, color) runs. */
    fun elements(pieces: List<Piece>): List<Pair<Float, Int>> {
        // Pieces paint in list order, so later ones overwrite earlier cells, which is how
        // separators land on top.
        val cols = IntArray(720) { TRACK }
        for (p in pieces) {
            // One cell per half degree from a0; the double modulo folds angles of 360 or more into
            // 0..719, so 390° lands in cell 60.
            var t = p.a0; while (t < p.a1) { cols[(((2 * t).toInt()) % 720 + 720) % 720] = p.color; t += 0.5f }
        }
        val out = mutableListOf<Pair<Float, Int>>(); var i = 0
        while (i < 720) {
            // Run lengths always sum to 720, and runs are not merged across the 719/0 seam.
            var j = i; while (j < 720 && cols[j] == cols[i]) j++
            out += ((j - i).toFloat()) to cols[i]; i = j
        }
        return out
    }

    data class Label(val value: Float, val max: Float, val time: String, val name: String)

    /** Up to 5 labels for the label slots. Each value is status×1000 plus the start
     *  angle; status: 0 past / 1 current / 2 upcoming / 3 Duha / 4 Fajr at night /
     *  7 current at night, 5000 = the final edge, 6000 = a mark. */
    fun labels(ctx: Context, now: ZonedDateTime): List<Label> {
        val v = Phase.view(ctx, now) ?: return emptyList()
        val tf = DateTimeFormatter.ofPattern("h:mm")
        val out = mutableListOf<Label>()
        for (w in v.windows) {
            val s = maxOf(w.start, v.from); val e = minOf(w.end, v.to)
            if (!e.isAfter(s)) continue
            val a0 = clock(s); var a1 = clock(e); if (a1 <= a0) a1 += 360f
            val cur = !now.isBefore(w.start) && now.isBefore(w.end)
            val past = !w.end.isAfter(now)
            // A Fajr window at night reads 1 when current, 0 when past and 4 only when upcoming.
            val status = when {
                w.kind == Phase.Kind.DUHA -> 3f
                cur && v.night && w.name != "FAJR" -> 7f
                cur -> 1f
                past -> 0f
                v.night && w.name == "FAJR" -> 4f
                else -> 2f
            }
            // The name is shown only if the arc is wide enough for it.
            val name = if (w.name.length * 3.3f + 3f <= a1 - a0) w.name else ""
            // The start time is shown only when the window starts inside the view.
            val top = if (s == w.start) w.start.format(tf) else ""
            // For example, a current daytime window from 90° to 120° gives value 1090 and max
            // 10120; value mod 1000 recovers the start angle, and max minus 10000 minus that angle
            // gives the width.
            out += Label(status * 1000f + (a0 % 360f), (a0 % 360f) + 10000f + (a1 - a0), top, name)
        }
        // The view's final edge, when it is a rim time.
        if (v.rimTimes.contains(v.to))
            out += Label(5000f + clock(v.to), 10000f + clock(v.to) + 1f, v.to.format(tf), "")
        // With more than two marks, the first one is skipped.
        val marks = if (v.marks.size > 2) v.marks.drop(1) else v.marks
        for (m in marks) {
            // Adding 360 first keeps shifts down to -360 inside 0..360.
            val deg = (clock(m.at) + m.labelShiftDeg + 360f) % 360f
            out += Label(6000f + deg, deg + 10000f + 1f, m.label, "")
        }
        /**
         * Labels beyond the five slots are dropped, so the last-added entries (the marks, then the
         * final edge) go first.
         */
        return out.take(5)
    }

    fun night(ctx: Context, now: ZonedDateTime): Boolean = Phase.view(ctx, now)?.night == true

    val SOURCES = listOf(
        RingBandSource::class.java, RingSkySource::class.java,
        RingLabel0Source::class.java, RingLabel1Source::class.java,
        RingLabel2Source::class.java, RingLabel3Source::class.java,
        RingLabel4Source::class.java)

    /**
     * runCatching keeps one failing source from stopping the requests to the rest.
     */
    fun requestUpdates(ctx: Context) = SOURCES.forEach {
        runCatching { ComplicationDataSourceUpdateRequester.create(ctx, ComponentName(ctx, it)).requestUpdateAll() }
    }

    // Complication data builders.
    fun text(s: String): PlainComplicationText = PlainComplicationText.Builder(s).build()
    fun empty(): ComplicationData = NoDataComplicationData()
    /**
     * An empty text or title becomes a single space, so both fields always hold a non-empty
     * string.
     */
    fun ranged(value: Float, min: Float, max: Float, text: String = "", title: String = ""): ComplicationData =
        RangedValueComplicationData.Builder(value, min, max, text("Deen360 prayer ring"))
            .setText(text(text.ifEmpty { " " }))
            .setTitle(text(if (title.isNotEmpty()) title else " "))
            .build()
}
