/*
 * Draws the prayer-window ring onto a square bitmap from the view Phase returns for a moment, and
 * png encodes a finished bitmap. render scales all geometry from a 450px design and paints in
 * layers: night dimming, the empty track, window arcs, the gold rim, hour ticks, rim-time markers
 * with labels, window names, marks and finally the cursor, so each later layer covers the earlier
 * ones. The arc pass fills a map with each drawn window's label colour, which the name pass then
 * reads. clock turns times into dial angles and arcText bends labels along circles for every
 * layer.
 */
package com.draverio.deen360.wear

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Renders the prayer-window ring face to a bitmap: a 12-hour dial whose band is carved into
 * per-window arcs (1 minute = 0.5°, neighbours separated by a 1.2° gap), with a cursor at the
 * current time.
 */
object Ring {
    /**
     * Besides the cursor disc and bite, NAVY doubles as the night palette's future-window label
     * colour.
     */
    private const val NAVY = 0xFF0B1630.toInt()
    // Arc colours for past, active, elapsed part of the active window and future windows, plus the
    // label colour of future windows.
    private class Pal(val past: Int, val active: Int, val elapsed: Int, val future: Int, val futureText: Int)
    private val DAY = Pal(0xFF1A2546.toInt(), 0xFF155E40.toInt(), 0xFF25A36D.toInt(), 0xFF2F4A8F.toInt(), 0xFFE3E9F7.toInt())
    private val NIGHT = Pal(0xFF1A2546.toInt(), 0xFF24285C.toInt(), 0xFF4E56AA.toInt(), 0xFF967634.toInt(), NAVY)
    private const val GOLD_LIGHT = 0xFFF2C46A.toInt()
    private const val GOLD = 0xFFC9A24A.toInt()
    private const val TRACK = 0xFF0F1C3A.toInt()

    /** Clock-face angle of a time in degrees: 12 hours per lap, 0° at 12 o'clock. */
    private fun clock(t: ZonedDateTime): Float =
        (((t.hour % 12) * 60 + t.minute + t.second / 60f) / 720f) * 360f

    /** Renders the face. Returns null when Phase has no view for [now]. */
    fun render(ctx: Context, now: ZonedDateTime = ZonedDateTime.now(), size: Int = 450): Bitmap? {
        // The early return happens before any bitmap is allocated, so a missing view costs
        // nothing.
        val v = Phase.view(ctx, now) ?: return null
        // Example: size 300 gives s ≈ 0.667, so the band centre radius becomes about 126.4px.
        val s = size / 450f                       // pixel scale, designed at 450px
        val c = size / 2f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val g = Paint(Paint.ANTI_ALIAS_FLAG)

        // At night: dim the face and draw a crescent moon (a gold disc with an offset disc cut out).
        if (v.night) {
            g.color = 0x73000000.toInt()
            cv.drawCircle(c, c, c, g)
            g.color = 0x3CC9A24A.toInt()
            cv.drawCircle(112.5f * s, 153f * s, 27f * s, g)
            // DST_OUT erases whatever the next shape covers, cutting an offset hole out of the
            // gold disc to leave a crescent.
            g.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            g.color = 0xFF000000.toInt()
            cv.drawCircle(124f * s, 148f * s, 23.2f * s, g)
            // The mode must be cleared here, or every later draw would erase instead of paint.
            g.xfermode = null
            // The cut-out area is refilled with the same dimming overlay, so it matches the dimmed
            // face instead of showing the bitmap's transparent background.
            g.color = 0x73000000.toInt()
            cv.drawCircle(124f * s, 148f * s, 23.2f * s, g)
        }

        val pal = if (v.night) NIGHT else DAY
        // Band geometry: band centre radius 189.6, 27.8 thick.
        val bandR = 189.6f * s
        val bandW = 27.8f * s
        val oval = RectF(c - bandR, c - bandR, c + bandR, c + bandR)
        // The empty track, then each window's arc coloured by whether it is past, active or future.
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This paint is also reused for every window arc; arcBetween overwrites its colour
            // before each draw.
            style = Paint.Style.STROKE; strokeWidth = bandW; color = TRACK
        }
        cv.drawCircle(c, c, bandR, track)
        fun arcBetween(a: ZonedDateTime, b: ZonedDateTime, color: Int, startGap: Boolean, endGap: Boolean) {
            val s0 = clock(a)
            // An end before the start is taken to cross 12 o'clock. Example: 11:00 to 1:00
            // gives 330° and 30°, which becomes 390°, so the sweep is 60° minus 2.4° of gaps, i.e.
            // 57.6°.
            val s1 = clock(b).let { if (it < s0) it + 360f else it }
            val ga = if (startGap) 1.2f else 0f    // no start gap where the arc is clipped to the visible span
            val gb = if (endGap) 1.2f else 0f
            val sweep = s1 - s0 - ga - gb
            // Windows too short to leave more than 0.2° after their gaps are not drawn at all.
            if (sweep <= 0.2f) return
            track.color = color
            // Android measures arc angles from 3 o'clock, so 90° is subtracted to move 0° to 12
            // o'clock.
            cv.drawArc(oval, s0 - 90f + ga, sweep, false, track)
        }
        // Only windows with a visible span get an entry, and the name pass skips any window
        // missing here.
        val info = LinkedHashMap<Phase.Win, Int>()
        for (w in v.windows) {
            val from = maxOf(w.start, v.from)   // clamp to the visible span
            val to = minOf(w.end, v.to)
            if (!to.isAfter(from)) continue
            when {
                // Duha is painted in the track colour, so it reads as a gap in the band; only its
                // label colour shows whether now falls inside it.
                w.kind == Phase.Kind.DUHA -> {
                    arcBetween(from, to, TRACK, startGap = from == w.start, endGap = true)
                    info[w] = if (!now.isBefore(w.start) && now.isBefore(w.end)) 0xFFB4C0DC.toInt() else 0xFF6E7CA5.toInt()
                }
                else -> {
                    // At night, Fajr still uses the day palette's active colours.
                    val bright = if (v.night && w.name == "FAJR") DAY.active else pal.active
                    val brightPast = if (v.night && w.name == "FAJR") DAY.elapsed else pal.elapsed
                    // A window counts as current when now lies in the half-open interval from its
                    // start to its end.
                    val current = !now.isBefore(w.start) && now.isBefore(w.end)
                    val col = when {
                        current -> bright
                        w.end.isAfter(now) -> pal.future
                        else -> pal.past
                    }
                    arcBetween(from, to, col, startGap = from == w.start, endGap = true)
                    // Elapsed portion of the current window.
                    if (current) arcBetween(from, now, brightPast, startGap = from == w.start, endGap = false)
                    info[w] = when {
                        current -> 0xFFFFFFFF.toInt()
                        w.end.isAfter(now) -> pal.futureText
                        else -> 0xFF6F7DA0.toInt()
                    }
                }
            }
        }
        // Hour ticks are left out where a rim time marker lies within the given angle.
        fun near(a: Float, list: List<Float>, deg: Float) =
            list.any { val d = Math.abs(a - it) % 360f; minOf(d, 360f - d) < deg }
        val pNames = textPaint(12.5f * s, 0)
        // Gold double-rim frame.
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = GOLD; strokeWidth = 1.7f * s }
        cv.drawCircle(c, c, bandR + bandW / 2f + 0.5f * s, rim)
        cv.drawCircle(c, c, bandR - bandW / 2f - 0.5f * s, rim)
        // near compares angles with wrap-around. Example: 355° and 5° give d = 350, and the
        // minimum of 350 and 10 is 10.
        val rimAngles = v.rimTimes.map { clock(it) }
        val ticks = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.BUTT }
        for (h in 0 until 12) {
            val a = h * 30f
            val overlaps = near(a, rimAngles, 7f)
            if (overlaps) continue
            // Hours 0, 3, 6 and 9 are the 12, 3, 6 and 9 o'clock positions, drawn longer, thicker
            // and lighter.
            val major = h % 3 == 0
            ticks.color = if (major) GOLD_LIGHT else GOLD
            ticks.strokeWidth = (if (major) 4f else 2f) * s
            // Each tick is drawn straight up from the centre on a canvas rotated to its angle;
            // save and restore keep the rotation from leaking into later draws.
            cv.save(); cv.rotate(a, c, c)
            val outer = bandR + bandW / 2f - 3 * s
            val inner = bandR + bandW / 2f - (if (major) 14 else 7) * s
            cv.drawLine(c, c - outer, c, c - inner, ticks)
            cv.restore()
        }
        val rimMarks = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD; strokeWidth = 2.6f * s }
        val pTimes = textPaint(14.5f * s, 0xFFE9D9B0.toInt())
        val fmt = DateTimeFormatter.ofPattern("h:mm")
        for (t in v.rimTimes) {
            val a = clock(t)
            cv.save(); cv.rotate(a, c, c)
            // Each marker crosses the whole band and extends 6 units past its outer edge.
            cv.drawLine(c, c - (bandR - bandW / 2f), c, c - (bandR + bandW / 2f + 6 * s), rimMarks)
            cv.restore()
            // Time labels run just outside the band.
            arcText(cv, t.format(fmt), a, 216f * s, c, pTimes)
        }
        // Window names centred in their arcs; skipped when they don't fit, and nudged away from the
        // 12/3/6/9 positions when the arc has room to spare.
        for (w in v.windows) {
            val col = info[w] ?: continue
            val from = maxOf(w.start, v.from)
            val to = minOf(w.end, v.to)
            val s0 = clock(from)
            val s1 = clock(to).let { if (it <= s0) it + 360f else it }
            val span = s1 - s0
            pNames.color = col
            // Converts the label width into degrees of arc at the band radius. Example: 60px at
            // radius 189.6 gives about 18.1°.
            val nameDeg = Math.toDegrees((pNames.measureText(w.name) / bandR).toDouble()).toFloat()
            if (nameDeg + 3f > span) continue
            var mid = (s0 + s1) / 2f
            for (q in listOf(0f, 90f, 180f, 270f, 360f)) {
                // 360 is listed because wrapped arcs can have mids past 360°. Example: mid 93°,
                // span 50°, name 18° gives mid 102°.
                if (Math.abs(mid - q) < 9f && span > nameDeg + 26f) mid = if (mid >= q) q + 12f else q - 12f
            }
            // The modulo brings wrapped mids back into 0–360° before placement.
            arcText(cv, w.name, mid % 360f, bandR, c, pNames)
        }

        // Marks: small gold diamonds inside the band, each labelled further in.
        val markPaint = textPaint(10f * s, GOLD)
        val diamond = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD }
        for (m in v.marks) {
            val a = clock(m.at)
            cv.save(); cv.rotate(a, c, c)
            // Radius 166 puts the diamonds just inside the band's inner edge, which lies at 175.7
            // on the design scale.
            val cy = c - 166f * s
            val d = 3.6f * s
            // Rotating 45° about the square's own centre turns it into a diamond.
            cv.rotate(45f, c, cy)
            cv.drawRect(c - d, cy - d, c + d, cy + d, diamond)
            cv.restore()
            // Adding 360 keeps a negative labelShiftDeg from producing a negative angle.
            arcText(cv, m.label, (a + m.labelShiftDeg + 360f) % 360f, 152f * s, c, markPaint)
        }

        // Cursor at the current time on the band: navy disc with a gold ring and core; at night a
        // navy bite turns the core into a crescent.
        val an = Math.toRadians(clock(now).toDouble())
        // With 0° at 12 o'clock and angles running clockwise, x uses sine and y subtracts cosine.
        val mx = c + Math.sin(an).toFloat() * bandR
        val my = c - Math.cos(an).toFloat() * bandR
        g.color = NAVY
        cv.drawCircle(mx, my, 12f * s, g)
        // The rim paint is reused for the cursor ring; it is thickened only after both frame
        // circles are drawn.
        rim.strokeWidth = 2f * s
        cv.drawCircle(mx, my, 12f * s, rim)
        g.color = GOLD_LIGHT
        cv.drawCircle(mx, my, 7f * s, g)
        if (v.night) {
            g.color = NAVY
            cv.drawCircle(mx + 3f * s, my - 2.5f * s, 6.5f * s, g)
        }
        return bmp
    }

    private fun textPaint(size: Float, color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        letterSpacing = 0.06f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /** Draws [text] centred on [angle] along a circle of [radius]; on the lower half it runs the
     *  other way round so it stays upright. */
    private fun arcText(cv: Canvas, text: String, angle: Float, radius: Float, c: Float, paint: Paint) {
        // Normalises any angle into 0–360°. Example: -30 gives 330.
        val a = (angle % 360f + 360f) % 360f
        val bottom = a > 90f && a < 270f
        val half = paint.textSize * 0.36f
        // drawTextOnPath sits text on its baseline. Moving the baseline by about 0.36 of the text
        // size centres the glyphs on radius: inward on top, outward on the reversed bottom path.
        val rb = if (bottom) radius + half else radius - half
        val width = paint.measureText(text)
        val sweep = Math.toDegrees((width / rb).toDouble()).toFloat()
        val oval = RectF(c - rb, c - rb, c + rb, c + rb)
        val path = Path()
        val androidAngle = a - 90f
        if (bottom) {
            // A negative sweep runs the path counter-clockwise, so text on the lower half reads
            // left to right. Each end is padded by 1°.
            path.addArc(oval, sweep / 2f + androidAngle + 1f, -(2f + sweep))
        } else {
            path.addArc(oval, androidAngle - sweep / 2f - 1f, 2f + sweep)
        }
        // Centre alignment places the label's middle at the midpoint of the path, which is the
        // requested angle.
        paint.textAlign = Paint.Align.CENTER
        cv.drawTextOnPath(text, path, 0f, 0f, paint)
    }

    fun png(bmp: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the bitmap is stored unchanged.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
}
