/*
 * Chooses which half of the prayer day contains a given instant and builds its drawing data;
 * countdown then picks a target and title. All times come from State.day keyed by local date, and
 * a missing day or a missing named time makes the result null rather than partial. Day views use
 * one date's times. Night views combine the evening's Maghrib and Isha with the next morning's
 * Fajr and Sunrise. Both views clip their start and then drop rim times and marks that fall before
 * it, while windows keep their full bounds.
 */
package com.draverio.deen360.wear

import android.content.Context
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Splits the prayer day into a day view (Sunrise→Isha) and a night view (Isha→Sunrise),
 * each with its prayer windows, rim times and marks.
 */
object Phase {

    enum class Kind { PRAYER, DUHA }
    data class Win(val name: String, val start: ZonedDateTime, val end: ZonedDateTime, val kind: Kind)
    /** labelShiftDeg: offset in degrees applied to the label. */
    data class Mark(val at: ZonedDateTime, val label: String, val labelShiftDeg: Float = 0f)
    data class View(
        val night: Boolean,
        val from: ZonedDateTime, val to: ZonedDateTime,
        val windows: List<Win>, val rimTimes: List<ZonedDateTime>, val marks: List<Mark>
    )

    private fun day(ctx: Context, d: LocalDate): Day? = State.day(ctx, d)

    /** The view containing `now`. null = no data. */
    fun view(ctx: Context, now: ZonedDateTime = ZonedDateTime.now()): View? {
        val today = now.toLocalDate()
        val d = day(ctx, today)?.times ?: return null
        val sunrise = d["Sunrise"] ?: return null
        val isha = d["Isha"] ?: return null
        return when {
            // Sunrise counts as day and Isha as night. At or after Isha the night runs into
            // tomorrow's morning. Anything before sunrise, such as 03:00, falls to the last
            // branch, which uses the night that began yesterday evening.
            !now.isBefore(sunrise) && now.isBefore(isha) -> dayView(ctx, today, now)
            !now.isBefore(isha) -> nightView(ctx, today, today.plusDays(1))
            else -> nightView(ctx, today.minusDays(1), today)
        }
    }

    private fun dayView(ctx: Context, d: LocalDate, now: ZonedDateTime): View? {
        val dayData = day(ctx, d) ?: return null
        val t = dayData.times
        val sunrise = t["Sunrise"] ?: return null
        val dhuhr = t["Dhuhr"] ?: return null
        val asr = t["Asr"] ?: return null
        val maghrib = t["Maghrib"] ?: return null
        val isha = t["Isha"] ?: return null
        // The span starts at sunrise, but no earlier than 710 minutes before Isha.
        val spanStart = maxOf(sunrise, isha.minusMinutes(710))
        val df = DateTimeFormatter.ofPattern("h:mm")
        val windows = listOf(
            Win("DUHA", sunrise, dhuhr, Kind.DUHA),
            Win(if (d.dayOfWeek == DayOfWeek.FRIDAY) "JUMU'AH" else "DHUHR", dhuhr, asr, Kind.PRAYER),
            Win("ASR", asr, maghrib, Kind.PRAYER),
            Win(if (dayData.ramadan) "IFTAR ${maghrib.format(df)}" else "MAGHRIB", maghrib, isha, Kind.PRAYER)
        )
        // With sunrise at 06:00 and Isha at 20:00, the span starts at 08:10, so sunrise is left
        // off the rim even though the DUHA window still starts at 06:00.
        val rim = listOf(sunrise, dhuhr, asr, maghrib, isha).filter { !it.isBefore(spanStart) }
        return View(false, spanStart, isha, windows, rim, emptyList())
    }

    private fun nightView(ctx: Context, eve: LocalDate, morning: LocalDate): View? {
        val e = day(ctx, eve)?.times ?: return null
        val morningDay = day(ctx, morning) ?: return null
        val m = morningDay.times
        val maghrib = e["Maghrib"] ?: return null
        val isha = e["Isha"] ?: return null
        val fajr = m["Fajr"] ?: return null
        val sunrise = m["Sunrise"] ?: return null
        // The span starts at Isha, but no earlier than 710 minutes before sunrise.
        val spanStart = maxOf(isha, sunrise.minusMinutes(710))
        // The night is measured from Maghrib to Fajr, not from Isha to sunrise. With Maghrib at
        // 18:00 and Fajr at 05:00, the 11 hours give a midnight of 23:30 and a last third at
        // 01:20.
        val night = Duration.between(maghrib, fajr)
        val df = DateTimeFormatter.ofPattern("h:mm")
        val midnight = maghrib.plus(night.dividedBy(2))
        val lastThird = maghrib.plus(night.multipliedBy(2).dividedBy(3))
        val marks = mutableListOf(
            Mark(midnight, "MIDNIGHT ${midnight.format(df)}"),
            Mark(lastThird, "LAST THIRD ${lastThird.format(df)}")
        )
        // End-of-Suhur marker during Ramadan.
        if (morningDay.ramadan)
            // The Ramadan flag comes from the morning date, and this label is shifted by -8
            // degrees.
            marks.add(Mark(fajr, "SUHUR ENDS ${fajr.format(df)}", -8f))
        val windows = listOf(
            Win("ISHA", isha, fajr, Kind.PRAYER),
            Win("FAJR", fajr, sunrise, Kind.PRAYER)
        )
        // Marks use the same filter as rim times, so a midnight earlier than spanStart is dropped.
        return View(true, spanStart, sunrise, windows, listOf(isha, fajr, sunrise).filter { !it.isBefore(spanStart) }, marks.filter { !it.at.isBefore(spanStart) })
    }

    /** Countdown to the next prayer; during the night view it counts to Sunrise after Fajr,
     *  and to the end of Suhur before Fajr in Ramadan. */
    data class Countdown(val title: String, val target: ZonedDateTime, val from: ZonedDateTime)

    fun countdown(ctx: Context, now: ZonedDateTime = ZonedDateTime.now()): Countdown? {
        val v = view(ctx, now)
        if (v != null && v.night) {
            // These indexes rely on nightView listing ISHA before FAJR.
            val isha = v.windows[0]
            val fajr = v.windows[1]
            // From Fajr onward the countdown targets sunrise, measured from Fajr's start.
            if (!now.isBefore(fajr.start)) return Countdown("Sunrise", fajr.end, fajr.start)
            // Ramadan is judged by the calendar date of Fajr. Before Fajr it targets Fajr itself,
            // measured from Isha.
            val ramadanMorning = State.day(ctx, fajr.start.toLocalDate())?.ramadan == true
            if (ramadanMorning) return Countdown("Suhur ends", fajr.start, isha.start)
        }
        /**
         * Day views, missing data and non-Ramadan nights before Fajr all fall through to
         * State.next. With no current prayer, the start falls back to three hours before the
         * target.
         */
        val n = State.next(ctx, now) ?: return null
        val from = State.current(ctx, now)?.at ?: n.at.minusHours(3)
        // During Ramadan the Maghrib countdown is titled Iftar; the target stays Maghrib.
        val ramadan = State.day(ctx, n.day)?.ramadan == true
        val title = if (n.prayer == "Maghrib" && ramadan) "Iftar" else label(n.prayer, n.day)
        return Countdown(title, n.at, from)
    }

}
