/*
 * Builds the views for three home-screen widget types and an ongoing lock-screen notification from
 * prayer times, the daily verse and weather. refresh is the single entry point. It loads settings
 * once, works out the next prayer with next and, when needed, the Prayer Day model with dayModel,
 * then passes these to prayerViews, verseViews, dayViews/bindDay and lockNotification. No state is
 * kept between calls: each refresh recomputes everything from the clock and PrayerTimes. It ends
 * by setting a one-shot alarm, broadcast to WidgetRefreshReceiver with ACTION_REFRESH, for the
 * next moment the shown data changes.
 */
package com.draverio.smartazan

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Draws the home-screen widgets: next prayer, verse of the day, and Prayer Day
 * (weather + today's prayers), plus the optional lock-screen countdown.
 */
object Widgets {
    /**
     * Hour and minute with no AM/PM marker, used for the compact times in the prayer rows and sun
     * line.
     */
    private val SHORT = DateTimeFormatter.ofPattern("h:mm")
    /**
     * Arabic prayer names, used by bindDay only when prayerArabic returns null for a row.
     */
    private val AR = mapOf(
        "Fajr" to "الفجر", "Dhuhr" to "الظهر", "Asr" to "العصر",
        "Maghrib" to "المغرب", "Isha" to "العشاء"
    )
    /**
     * Weekday, day of month and short month in English; bindDay upper-cases the result for the
     * date header.
     */
    private val DATE = DateTimeFormatter.ofPattern("EEE · d MMM", Locale.ENGLISH)
    private val DOW = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)

    /**
     * The upcoming prayer's name and the instant it begins.
     */
    data class Next(val prayer: String, val at: ZonedDateTime)

    /**
     * Returns the first prayer later than now, together with the DayInfo that holds it. After
     * today's last prayer, it returns tomorrow's DayInfo and Fajr instead. Callers then show that
     * day's hijri text and times.
     */
    private suspend fun next(ctx: Context, s: AppSettings): Pair<PrayerTimes.DayInfo, Next> {
        val now = ZonedDateTime.now()
        val today = PrayerTimes.dayInfo(ctx, s, LocalDate.now())
        // Relies on PRAYERS being in day order, so the first time after now is the next prayer. A
        // time equal to now counts as already begun.
        PRAYERS.map { p -> Pair(p, today.times.getValue(p)) }
            .firstOrNull { it.second.isAfter(now) }
            ?.let { return Pair(today, Next(it.first, it.second)) }
        val tomorrow = PrayerTimes.dayInfo(ctx, s, LocalDate.now().plusDays(1))
        // getValue throws if "Fajr" is missing; refresh catches this with runCatching and treats
        // it as no info.
        return Pair(tomorrow, Next("Fajr", tomorrow.times.getValue("Fajr")))
    }

    /** Refresh every widget off the main thread. */
    fun refreshAsync(ctx: Context) {
        // Uses the application context so the coroutine holds no short-lived receiver or activity
        // context.
        val app = ctx.applicationContext
        // A new scope is made on each call and is never cancelled; SupervisorJob keeps one failure
        // from cancelling others in that scope.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { refresh(app) }
    }

    /**
     * Must run off the main thread because it awaits PrayerTimes and Weather. Each call redraws
     * every placed widget and reschedules the single refresh alarm.
     */
    suspend fun refresh(ctx: Context) {
        val s = AppSettings.load(ctx)
        val awm = AppWidgetManager.getInstance(ctx)
        val prayerIds = awm.getAppWidgetIds(
            ComponentName(ctx, NextPrayerWidget::class.java)
        )
        val verseIds = awm.getAppWidgetIds(
            ComponentName(ctx, VerseWidget::class.java)
        )
        val dayIds = awm.getAppWidgetIds(
            ComponentName(ctx, PrayerDayWidget::class.java)
        )
        // The verse is loaded only when a verse widget exists or the lock-screen notification may
        // use it.
        val verseData = if (verseIds.isNotEmpty() || s.lockScreen)
            Verse.today(ctx) else null
        // A failed prayer-time lookup becomes null, which makes the widgets show the "open the
        // app" text and skips alarm scheduling.
        val info = if (!s.hasLocation) null
        else runCatching { next(ctx, s) }.getOrNull()

        if (prayerIds.isNotEmpty()) {
            // One RemoteViews is pushed to all instances of a widget type at once, so every
            // instance looks the same.
            awm.updateAppWidget(prayerIds, prayerViews(ctx, s, info))
        }
        if (verseIds.isNotEmpty()) {
            awm.updateAppWidget(verseIds, verseViews(ctx, verseData))
        }

        // ---- Prayer Day (weather + today's prayers) --------------------
        // Two-step draw: cached data lands instantly, the fresh
        // fetch re-draws right after.
        val day = if (dayIds.isEmpty() && !s.lockScreen) null
        else if (!s.hasLocation) null
        else runCatching { dayModel(ctx, s) }.getOrNull()
        // The cached weather is drawn first, then Weather.get is awaited. The views are redrawn
        // only if the fresh result differs by !=, which avoids a redundant update.
        if (dayIds.isNotEmpty()) {
            val cached = Weather.cached(ctx)
            awm.updateAppWidget(dayIds, dayViews(ctx, s, day, cached))
            (if (s.hasLocation) Weather.get(ctx, s) else null)?.let { fresh ->
                if (fresh != cached) awm.updateAppWidget(dayIds, dayViews(ctx, s, day, fresh))
            }
        }

        // ---- Optional always-on lock-screen countdown ------------------
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // The lock-screen notification needs the next prayer. The "now" row comes from the Prayer
        // Day model, so it is null when no day model was built.
        if (s.lockScreen && info != null) {
            val now = day?.rows?.firstOrNull { it.state == 1 }
            nm.notify(NOTIFY_ID, lockNotification(ctx, info.second, verseData, now))
        } else {
            // Cancelling whenever the option is off or no info exists removes a stale notification
            // left by an earlier refresh.
            nm.cancel(NOTIFY_ID)
        }

        // With no next-prayer time there is nothing to schedule, so no alarm is set. A later
        // refresh must then come from elsewhere.
        if (info == null) return
        // Only the verse widget is shown, and it needs no timed redraw.
        if (prayerIds.isEmpty() && dayIds.isEmpty() && !s.lockScreen) return

        // Re-schedule at the moment the displayed info changes (sunrise or the
        // next prayer) so neither the sun band nor the countdown goes stale.
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        // Sunrise from the returned DayInfo, which is tomorrow's after the last prayer of today.
        val sunrise = info.first.times["Sunrise"]?.toInstant()?.toEpochMilli()
        var nextAt = info.second.at.toInstant().toEpochMilli()
        // … also at the next sun/prayer band change, so the sky and the
        // "now · …" line flip on time
        val bandAt = day?.changeAt?.toInstant()?.toEpochMilli()
        val now = System.currentTimeMillis()
        // Takes the day model's change time when it comes before the next prayer. For example,
        // with now 13:00, next prayer Asr at 15:30 and a band change at 15:30 or later, nextAt
        // stays at 15:30.
        if (bandAt != null && bandAt > now && bandAt < nextAt) nextAt = bandAt
        // The earliest of next prayer, band change and a future sunrise, plus 2 s. The delay lets
        // the redraw land just after the boundary, so the new state is already current. With Asr
        // at 15:30:00 and sunrise past, wake is 15:30:02.
        val wake = (if (sunrise != null && sunrise > now && sunrise < nextAt)
            sunrise else nextAt) + 2000
        // A fixed request code and FLAG_UPDATE_CURRENT yield the same PendingIntent on each call.
        // Setting the alarm again therefore replaces the earlier one rather than stacking alarms.
        val pi = PendingIntent.getBroadcast(
            ctx, 300,
            Intent(ctx, WidgetRefreshReceiver::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        try {
            // From API 31 exact alarms need permission; without it an inexact alarm that still
            // runs in idle is used.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC, wake, pi)
            else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, wake, pi)
        } catch (_: SecurityException) {
            // Last resort if the exact call is refused: a plain inexact alarm. RTC is a non-wakeup
            // type, so a sleeping device delivers it on next wake.
            am.set(AlarmManager.RTC, wake, pi)
        }
    }

    /**
     * Request code 0 with a plain MainActivity intent. CLEAR_TOP brings an existing instance
     * forward instead of stacking a new one.
     */
    private fun openApp(ctx: Context) = PendingIntent.getActivity(
        ctx, 0,
        Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // ---- 1. Next prayer -------------------------------------------------
    private fun prayerViews(
        ctx: Context, s: AppSettings, info: Pair<PrayerTimes.DayInfo, Next>?
    ): RemoteViews {
        // Every call builds a fresh RemoteViews, so each field set below must be set on every
        // path, or the layout default shows.
        val v = RemoteViews(ctx.packageName, R.layout.widget_next_prayer)
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx))
        v.setOnClickPendingIntent(R.id.w_menu, FloatingService.menuIntent(ctx))

        // Placeholder state: the countdown is hidden, and the message depends on whether a
        // location is set at all.
        if (info == null) {
            v.setTextViewText(R.id.w_hijri, "Deen360")
            v.setTextViewText(
                R.id.w_next,
                if (s.hasLocation) "Open the app to load times"
                else "Set your location in the app"
            )
            v.setTextViewText(R.id.w_time, "")
            v.setViewVisibility(R.id.w_countdown, View.GONE)
            return v
        }
        val (day, n) = info
        v.setTextViewText(R.id.w_hijri, day.hijriText)
        val ar = prayerArabic(n.prayer, n.at.toLocalDate()).orEmpty()
        v.setTextViewText(
            R.id.w_next, prayerLabel(n.prayer, n.at.toLocalDate()) + "  " + ar
        )
        v.setTextViewText(R.id.w_time, n.at.format(TIME))
        // A Chronometer counts on the elapsedRealtime clock, so the wall-clock target is shifted
        // onto it. A prayer 90 min away with elapsedRealtime at 1,000,000 ms gives a base of
        // 6,400,000 ms.
        val base = SystemClock.elapsedRealtime() +
            (n.at.toInstant().toEpochMilli() - System.currentTimeMillis())
        // The true flag starts the chronometer ticking and, with countdown mode, it shows the time
        // left as "in …".
        v.setChronometer(R.id.w_countdown, base, "in %s", true)
        v.setChronometerCountDown(R.id.w_countdown, true)
        v.setViewVisibility(R.id.w_countdown, View.VISIBLE)

        // When next rolled over to tomorrow, the strip shows tomorrow's times, since today is null
        // and day is used.
        val today = day.takeIf { it.date == LocalDate.now() }
        // Five slots matching the five PRAYERS entries; indexing relies on that count.
        val ids = listOf(R.id.w_t0, R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4)
        PRAYERS.forEachIndexed { i, p ->
            val tm = (today ?: day).times.getValue(p)
            v.setTextViewText(ids[i], "$p\n${tm.format(SHORT)}")
            // The upcoming prayer is drawn in gold; the others are drawn in a pale grey.
            v.setTextColor(ids[i], if (p == n.prayer) 0xFFC9A24A.toInt() else 0xFFCBD5E1.toInt())
        }
        return v
    }

    // ---- 3. Prayer Day (weather + today's prayers) ----------------------
    /** One row of the prayer list, resolved against the current time. */
    data class Row(val prayer: String, val at: ZonedDateTime, val state: Int, val tomorrow: Boolean)
    // state: 0 = already passed, 1 = current, 2 = next, 3 = still to come

    /**
     * What the Prayer Day widget shows right now:
     *  • after Isha → today's evening, with tomorrow's Fajr as next.
     *  • daytime → today's prayers, current = the latest one begun.
     *  • before Fajr → last night's Isha stays current until the middle of the
     *    night, then today's Fajr is next.
     */
    data class DayModel(
        val rows: List<Row>,
        val night: Boolean,
        val sunText: String,
        val nowText: String,
        /** next moment the displayed info changes (sunset/sunrise or a prayer) */
        val changeAt: ZonedDateTime
    )

    /** The instant halfway between two times. */
    private fun mid(a: ZonedDateTime, b: ZonedDateTime): ZonedDateTime {
        /**
         * Integer seconds: with Maghrib at 18:00 and Fajr at 05:00 the next day, 39,600 s / 2
         * gives 19,800 s, so the result is 23:30.
         */
        val s = Duration.between(a, b).seconds / 2
        return a.plusSeconds(s)
    }

    /**
     * Picks one of three layouts of the prayer list by where now falls against today's Fajr and
     * Isha. It gathers every future boundary into changes, so refresh can wake at the earliest
     * one. Fetches tomorrow's info always and yesterday's only before Fajr.
     */
    private suspend fun dayModel(ctx: Context, s: AppSettings): DayModel {
        val now = ZonedDateTime.now()
        val d0 = LocalDate.now()
        val today = PrayerTimes.dayInfo(ctx, s, d0)
        val tomorrow = PrayerTimes.dayInfo(ctx, s, d0.plusDays(1))
        // getValue throws on a missing prayer; refresh turns that into a null model.
        fun t(d: PrayerTimes.DayInfo, p: String) = d.times.getValue(p)

        // Sunrise and Maghrib are read nullably, so a missing entry just drops the sun text or the
        // night flag rather than failing.
        val sunrise = today.times["Sunrise"]
        val maghrib = today.times["Maghrib"]
        val changes = ArrayList<ZonedDateTime>()

        val rows: List<Row>
        when {
            // 1) After Isha: the evening day is already in progress.
            !now.isBefore(t(today, "Isha")) -> {
                rows = evening(changes, now, today, tomorrow, fajrTomorrow = true)
            }
            // 2) Daytime (after Fajr, before Isha): normal day, current = latest begun.
            !now.isBefore(t(today, "Fajr")) -> {
                // Index of the latest prayer already begun. It is never -1 here because now is at
                // or after Fajr.
                val i = PRAYERS.indexOfLast { !t(today, it).isAfter(now) }
                val fajrOver = sunrise != null && !now.isBefore(sunrise)
                rows = PRAYERS.mapIndexed { idx, p ->
                    val state = when {
                        idx < i -> 0
                        // Fajr stops being current once sunrise passes. Between sunrise and Dhuhr
                        // no row has state 1, so nowText is empty. For example, at 07:00 with
                        // sunrise at 06:30, Fajr is 0 and Dhuhr is 2.
                        idx == i -> if (p == "Fajr" && fajrOver) 0 else 1
                        idx == i + 1 -> 2
                        else -> 3
                    }
                    Row(p, t(today, p), state, false)
                }
                // Sunrise ends Fajr's current state, so the widget must redraw then.
                if (sunrise != null && sunrise.isAfter(now)) changes.add(sunrise)
            }
            // 3) Before Fajr: last night's Isha is still current until the
            //    middle of the night, then today's Fajr is next.
            else -> {
                val yesterday = PrayerTimes.dayInfo(ctx, s, d0.minusDays(1))
                // Before Fajr, "night" is measured from yesterday's Maghrib to today's Fajr. The
                // midpoint splits it into Isha-current and Fajr-next.
                val midnight = mid(t(yesterday, "Maghrib"), t(today, "Fajr"))
                if (now.isBefore(midnight)) {
                    rows = evening(changes, now, yesterday, today, fajrTomorrow = false)
                } else {
                    // After the midpoint but before Fajr, nothing is current and today's Fajr is
                    // next.
                    rows = PRAYERS.mapIndexed { idx, p ->
                        Row(p, t(today, p), if (idx == 0) 2 else 3, false)
                    }
                }
            }
        }
        // The next prayer's start is always a change point, as is the start of tomorrow, so the
        // date header rolls over.
        rows.firstOrNull { it.state == 2 }?.let { changes.add(it.at) }
        changes.add(d0.plusDays(1).atStartOfDay(now.zone))
        // Night means before today's sunrise or from Maghrib on. This drives the sky background
        // and stars in bindDay.
        val night = (sunrise != null && now.isBefore(sunrise)) ||
            (maghrib != null && !now.isBefore(maghrib))

        // After Maghrib the line gives tomorrow's sunrise, ending with "tomorrow". bindDay checks
        // for that word to show only tonight's low.
        val sunText = when {
            maghrib != null && !now.isBefore(maghrib) ->
                tomorrow.times["Sunrise"]?.let { "Sunrise " + it.format(SHORT) + " tomorrow" } ?: ""
            sunrise != null && now.isBefore(sunrise) ->
                "Sunrise " + sunrise.format(SHORT) + " · Sunset " + (maghrib?.format(SHORT) ?: "")
            else ->
                listOfNotNull(
                    sunrise?.let { "Sunrise " + it.format(SHORT) },
                    maghrib?.let { "Sunset " + it.format(SHORT) }
                ).joinToString(" · ")
        }

        val cur = rows.firstOrNull { it.state == 1 }
        // Empty when no row is current, such as between sunrise and Dhuhr. The small layout then
        // falls back to sunText.
        val nowText = if (cur == null) "" else {
            // Isha, and any other name, gets "until midnight". For Fajr with no sunrise the tail
            // is null and an empty string is appended.
            val tail = when (cur.prayer) {
                "Maghrib" -> "ends at Isha " + t(today, "Isha").format(SHORT)
                "Fajr" -> sunrise?.let { "ends at sunrise " + it.format(SHORT) }
                "Asr" -> "ends at Maghrib " + t(today, "Maghrib").format(SHORT)
                "Dhuhr" -> "ends at Asr " + t(today, "Asr").format(SHORT)
                else -> "until midnight"
            }
            prayerLabel(cur.prayer, cur.at.toLocalDate()) + " now · " + (tail ?: "")
        }
        (maghrib?.takeIf { it.isAfter(now) })?.let(changes::add)

        // Boundaries already past, such as a midnight added by evening, are dropped. The earliest
        // future one is kept.
        val changeAt = changes.filter { it.isAfter(now) }.minOrNull()
            ?: now.plusMinutes(30)  // safety net: never stall if every time is in the past
        return DayModel(rows, night, sunText, nowText, changeAt)
    }

    /** Isha → (midnight) → next Fajr; [cur] gives Dhuhr/Asr/Maghrib/Isha, [nxt] the Fajr. */
    private fun evening(
        changes: MutableList<ZonedDateTime>,
        now: ZonedDateTime,
        cur: PrayerTimes.DayInfo,
        nxt: PrayerTimes.DayInfo,
        fajrTomorrow: Boolean
    ): List<Row> {
        // The midpoint is always added; dayModel later filters it out if it has already passed.
        val midnight = mid(cur.times.getValue("Maghrib"), nxt.times.getValue("Fajr"))
        changes.add(midnight)
        val ishaCurrent = now.isBefore(midnight)
        // Always five rows in the order Dhuhr, Asr, Maghrib, Isha, Fajr, to fill the five slots of
        // bindDay. Fajr moves to the end and is the next prayer; Isha is current only until the
        // midpoint.
        return listOf("Dhuhr", "Asr", "Maghrib").map { Row(it, cur.times.getValue(it), 0, false) } +
            Row("Isha", cur.times.getValue("Isha"), if (ishaCurrent) 1 else 0, false) +
            Row("Fajr", nxt.times.getValue("Fajr"), 2, fajrTomorrow)
    }

    private fun dayViews(
        ctx: Context,
        s: AppSettings,
        d: DayModel?,
        wx: Weather.Now?
    ): RemoteViews {
        // Before API 31 only the medium layout is returned, whatever the widget's size.
        val medium = bindDay(ctx, s, d, wx, Size.MEDIUM)
        if (Build.VERSION.SDK_INT < 31)
            return medium
        // From API 31 the host picks among these layouts by the widget's current size in dp. All
        // three share the same data, so they differ only in layout.
        return RemoteViews(
            mapOf(
                SizeF(110f, 100f) to bindDay(ctx, s, d, wx, Size.SMALL),
                SizeF(220f, 100f) to medium,
                SizeF(220f, 245f) to bindDay(ctx, s, d, wx, Size.LARGE)
            )
        )
    }

    private enum class Size { SMALL, MEDIUM, LARGE }

    private fun bindDay(
        ctx: Context,
        s: AppSettings,
        d: DayModel?,
        wx: Weather.Now?,
        size: Size
    ): RemoteViews {
        val layoutId = when (size) {
            Size.SMALL -> R.layout.widget_prayer_day_small
            Size.MEDIUM -> R.layout.widget_prayer_day
            Size.LARGE -> R.layout.widget_prayer_day_large
        }
        val v = RemoteViews(ctx.packageName, layoutId)
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx))
        v.setOnClickPendingIntent(R.id.w_menu, FloatingService.menuIntent(ctx))

        // Vertical layouts use a portrait sky (light or night), the wide one a landscape.
        val night = d?.night ?: (ZonedDateTime.now().hour !in 6..17)
        // The medium layout is the wide one and takes the landscape sky; the small and large
        // layouts take the portrait sky.
        v.setInt(
            R.id.widget_root, "setBackgroundResource", when (size) {
                Size.MEDIUM -> if (night) R.drawable.widget_sky_night_h else R.drawable.widget_sky_day_h
                else -> if (night) R.drawable.widget_sky_night_v else R.drawable.widget_sky_day_v
            }
        )
        v.setViewVisibility(R.id.w_stars, if (night) View.VISIBLE else View.GONE)

        v.setTextViewText(R.id.d_date, LocalDate.now().format(DATE).uppercase(Locale.ENGLISH))
        // Only the part before the first comma is shown, so "Springfield, IL" shows "Springfield".
        // A blank address hides the place line.
        val place = s.address.substringBefore(",").trim()
        v.setTextViewText(R.id.w_place, if (place.isNotBlank()) "📍 $place" else "")
        v.setViewVisibility(R.id.w_place, if (place.isNotBlank()) View.VISIBLE else View.GONE)

        // left pane: current conditions + 4-day row
        if (wx != null) {
            // Today's forecast entry gives the hi/lo. If wx.days has no entry for today, hilo is
            // empty and is left out below.
            val today = wx.days.firstOrNull { it.date == LocalDate.now() }
            v.setImageViewResource(R.id.w_now_icon, Weather.icon(wx.code, night))
            // The small layout drops the unit letter to save width.
            val temp = if (size == Size.SMALL) "${wx.temp}°" else "${wx.temp}°${wx.unit}"
            v.setTextViewText(R.id.w_now_temp, temp)
            val hilo = today?.let {
                // After sunset (the sun line points to tomorrow) show only tonight's low.
                if (night && d?.sunText?.contains("tomorrow") == true) "Tonight ↓${it.lo}°"
                else "↑${it.hi}° ↓${it.lo}°"
            }.orEmpty()
            if (size != Size.SMALL) {
                v.setTextViewText(R.id.w_feels, wx.feels?.let { "Feels like $it°" } ?: "")
                v.setViewVisibility(R.id.w_feels, if (wx.feels != null) View.VISIBLE else View.GONE)
            }

            // The large layout joins its parts with line breaks in one view and hides w_now_text.
            // The other sizes join them with " · " in w_now_text.
            if (size == Size.LARGE) {
                // Large layout stacks the condition and hi/lo in the pill.
                v.setTextViewText(R.id.w_now_hilo, listOfNotNull(
                    Weather.label(wx.code), hilo.takeIf { it.isNotBlank() }
                ).joinToString("\n"))
                v.setTextViewText(R.id.w_now_text, "")
                v.setViewVisibility(R.id.w_now_text, View.GONE)
            } else {
                v.setTextViewText(R.id.w_now_hilo, "")
                v.setTextViewText(
                    R.id.w_now_text, listOfNotNull(
                        Weather.label(wx.code), hilo.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                )
            }
            // Up to four future days fill four fixed slots. Slots beyond rest.size are not set, so
            // they keep what the layout defines.
            val rest = wx.days.filter { it.date.isAfter(LocalDate.now()) }.take(4)
            val dId = listOf(R.id.w_day0, R.id.w_day1, R.id.w_day2, R.id.w_day3)
            val iId = listOf(R.id.w_icon0, R.id.w_icon1, R.id.w_icon2, R.id.w_icon3)
            val hi = listOf(R.id.w_hi0, R.id.w_hi1, R.id.w_hi2, R.id.w_hi3)
            val lo = listOf(R.id.w_lo0, R.id.w_lo1, R.id.w_lo2, R.id.w_lo3)
            val pop = listOf(R.id.w_pop0, R.id.w_pop1, R.id.w_pop2, R.id.w_pop3)
            rest.forEachIndexed { i, day ->
                v.setTextViewText(dId[i], day.date.format(DOW))
                v.setImageViewResource(iId[i], Weather.icon(day.code))
                v.setTextViewText(hi[i], "${day.hi}°")
                v.setTextViewText(lo[i], "${day.lo}°")
                // Rain badge only when there's a real chance; a space keeps
                // the rows aligned.
                v.setTextViewText(pop[i], if (day.rain >= 20) "💧${day.rain}%" else " ")
            }
            // The forecast row is hidden when there are no future days.
            v.setViewVisibility(R.id.w_days, if (rest.isEmpty()) View.GONE else View.VISIBLE)
        } else {
            v.setTextViewText(R.id.w_now_temp, "--°")
            v.setTextViewText(R.id.w_now_hilo, "")
            // Builds whose version name contains "test" also show the last weather error.
            val err = runCatching {
                // A failed package lookup yields null, so no error detail is appended.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull()?.let { if (it.contains("test")) Weather.lastError(ctx) else null }
            v.setTextViewText(
                R.id.w_now_text,
                if (s.hasLocation) "Weather unavailable" + (err?.let { "\n$it" } ?: "")
                else "Set your location"
            )
            v.setViewVisibility(R.id.w_days, View.GONE)
        }

        // right pane: the current prayer + today's prayers
        v.setTextViewText(R.id.d_sunrow, d?.sunText ?: "")
        // With no model the right pane shows a placeholder and returns early. The sun line above
        // is already cleared.
        if (d == null) {
            v.setTextViewText(R.id.s_name, "Deen360")
            v.setTextViewText(R.id.s_time, "")
            v.setTextViewText(
                R.id.s_now,
                if (s.hasLocation) "Open the app to load times" else "Set your location in the app"
            )
            return v
        }
        // The base is taken from the row in state 2. If there is none, it is elapsedRealtime, so
        // the countdown shows zero.
        val nxt = d.rows.firstOrNull { it.state == 2 }
        val base = nxt?.let {
            SystemClock.elapsedRealtime() +
                (it.at.toInstant().toEpochMilli() - System.currentTimeMillis())
        } ?: SystemClock.elapsedRealtime()

        if (size == Size.SMALL) {
            if (nxt != null) {
                // The tomorrow flag set by evening tells the small layout to label a next-day
                // Fajr.
                v.setTextViewText(R.id.s_label, if (nxt.tomorrow) "NEXT · TOMORROW" else "NEXT")
                v.setTextViewText(R.id.s_name, prayerLabel(nxt.prayer, nxt.at.toLocalDate()))
                v.setTextViewText(R.id.s_time, nxt.at.format(TIME))
                v.setChronometer(R.id.s_cd, base, "in %s", true)
                v.setChronometerCountDown(R.id.s_cd, true)
            }
            // The current-prayer line, or the sun line when no prayer is current.
            v.setTextViewText(R.id.s_now, d.nowText.ifBlank { d.sunText })
            return v
        }

        val large = size == Size.LARGE
        val nameId = listOf(R.id.d_name0, R.id.d_name1, R.id.d_name2, R.id.d_name3, R.id.d_name4)
        val timeId = listOf(R.id.d_time0, R.id.d_time1, R.id.d_time2, R.id.d_time3, R.id.d_time4)
        val iconId = listOf(R.id.d_icon0, R.id.d_icon1, R.id.d_icon2, R.id.d_icon3, R.id.d_icon4)
        val rowId = listOf(R.id.d_row0, R.id.d_row1, R.id.d_row2, R.id.d_row3, R.id.d_row4)
        val arId = listOf(R.id.d_ar0, R.id.d_ar1, R.id.d_ar2, R.id.d_ar3, R.id.d_ar4)
        val cdId = listOf(R.id.d_cd0, R.id.d_cd1, R.id.d_cd2, R.id.d_cd3, R.id.d_cd4)
        val tagId = listOf(R.id.d_tag0, R.id.d_tag1, R.id.d_tag2, R.id.d_tag3, R.id.d_tag4)
        // Assumes five rows, matching the five id lists. Both branches of dayModel always produce
        // five.
        d.rows.forEachIndexed { i, r ->
            val isNow = r.state == 1
            // The current row is drawn larger; the large layout adds 1 sp throughout.
            val textSp = if (isNow) (if (large) 16f else 15f) else if (large) 13f else 12f
            // Passed rows use white at alpha 0x70; the next row uses gold.
            val nameCol = when (r.state) { 0 -> 0x70FFFFFF; 2 -> 0xFFD4B26A.toInt(); else -> 0xFFFFFFFF.toInt() }
            val timeCol = when (r.state) { 0 -> 0x70FFFFFF; 1 -> 0xFF0B1530.toInt(); 2 -> 0xFFD4B26A.toInt(); else -> 0xFFFFFFFF.toInt() }
            val timeBg = when (r.state) { 1 -> R.drawable.widget_time_chip_now; 0 -> R.drawable.widget_time_chip_dim; else -> R.drawable.widget_time_chip }
            // Image alpha on a 0–255 scale: passed rows dim their icon to 110.
            val iconAlpha = if (r.state == 0) 110 else 255
            v.setTextViewText(nameId[i], prayerLabel(r.prayer, r.at.toLocalDate()))
            v.setTextViewTextSize(nameId[i], TypedValue.COMPLEX_UNIT_SP, textSp)
            v.setTextColor(nameId[i], nameCol)
            v.setTextViewText(timeId[i], r.at.format(SHORT))
            v.setTextViewTextSize(timeId[i], TypedValue.COMPLEX_UNIT_SP, if (isNow) 12f else (if (large) 11f else 10.5f))
            v.setTextColor(timeId[i], timeCol)
            v.setInt(timeId[i], "setBackgroundResource", timeBg)
            v.setImageViewResource(iconId[i], iconFor(r.prayer))
            v.setInt(iconId[i], "setImageAlpha", iconAlpha)
            // A resource id of 0 clears the highlight, so a row from a previous draw does not keep
            // it.
            v.setInt(rowId[i], "setBackgroundResource", if (isNow) R.drawable.widget_day_row_now else 0)
            // The Arabic name is shown only on the current row.
            v.setTextViewText(arId[i], prayerArabic(r.prayer, r.at.toLocalDate()) ?: AR[r.prayer] ?: "")
            v.setViewVisibility(arId[i], if (isNow) View.VISIBLE else View.GONE)
            v.setViewVisibility(tagId[i], if (r.tomorrow) View.VISIBLE else View.GONE)
            if (r.state == 2) {
                v.setChronometer(cdId[i], base, "in %s", true)
                v.setChronometerCountDown(cdId[i], true)
                v.setViewVisibility(cdId[i], View.VISIBLE)
            } else {
                // Hidden countdowns are stopped as well as hidden, so no hidden chronometer keeps
                // ticking.
                v.setChronometer(cdId[i], base, null, false)
                v.setViewVisibility(cdId[i], View.GONE)
            }
        }
        return v
    }

    /** Per-prayer sky icon. */
    private fun iconFor(p: String) = when (p) {
        "Fajr" -> R.drawable.ic_p_fajr
        "Dhuhr" -> R.drawable.ic_p_dhuhr
        "Asr" -> R.drawable.ic_p_asr
        "Maghrib" -> R.drawable.ic_p_maghrib
        else -> R.drawable.ic_p_isha
    }

    // ---- 2. Verse of the day --------------------------------------------
    private fun verseViews(ctx: Context, a: Verse.Ayah?): RemoteViews {
        val v = RemoteViews(ctx.packageName, R.layout.widget_verse)
        v.setOnClickPendingIntent(R.id.widget_root, openApp(ctx))
        // Without today's verse, fixed fallback text is shown, with a note to connect.
        if (a == null) {
            v.setTextViewText(R.id.v_arabic, "\u0623\u064e\u0644\u064e\u0627 \u0628\u0650\u0630\u0650\u0643\u0652\u0631\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u062a\u064e\u0637\u0652\u0645\u064e\u0626\u0650\u0646\u064f\u0651 \u0627\u0644\u0652\u0642\u064f\u0644\u064f\u0648\u0628\u064f")
            v.setTextViewText(R.id.v_english, "Connect to the internet to load today's verse.")
            v.setTextViewText(R.id.v_ref, "Ar-Ra'd 13:28")
        } else {
            v.setTextViewText(R.id.v_arabic, a.arabic)
            v.setTextViewText(R.id.v_english, a.english)
            v.setTextViewText(R.id.v_ref, a.label)
        }
        return v
    }

    // ---- 4. Optional lock-screen countdown ------------------------------
    private const val CHANNEL = "next_prayer"
    /**
     * A fixed id, so notify replaces the one ongoing notification and cancel in refresh removes
     * it.
     */
    private const val NOTIFY_ID = 42
    /**
     * The action carried by the refresh alarm's broadcast.
     */
    private const val ACTION_REFRESH = "com.draverio.smartazan.REFRESH_WIDGETS"

    private fun lockNotification(
        ctx: Context, n: Next, verse: Verse.Ayah?, now: Row?
    ): Notification {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Built on every call. Re-creating an existing channel does not reset the user's settings
        // for it.
        val ch = NotificationChannel(CHANNEL, "Next prayer countdown", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "Next prayer with a countdown, and the verse of the day"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                // The notification shows its full content on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(ch)

        val label = prayerLabel(n.prayer, n.at.toLocalDate())
        // With a current prayer the title reads "Now <current> · <next> at <time>"; otherwise it
        // gives just the next prayer.
        val nowPrefix = now?.let { "Now ${prayerLabel(it.prayer, it.at.toLocalDate())} · " }.orEmpty()
        val title = "$nowPrefix$label at ${n.at.format(TIME)}"
        // Milliseconds to the next prayer by wall clock. This feeds both the chronometer base and
        // the hour/minute text.
        val remaining = n.at.toInstant().toEpochMilli() - System.currentTimeMillis()

        // Two-part template so both "now" and "next" are visible at once, while
        // the collapsed bar keeps the countdown.
        val rv = RemoteViews(ctx.packageName, R.layout.notif_next_prayer).apply {
            // With a current prayer the two rows show "now since …" and "next in"; otherwise only
            // the next prayer, with the second time hidden.
            if (now != null) {
                setTextViewText(R.id.n_now_label, "Now")
                setTextViewText(R.id.n_prayer, prayerLabel(now.prayer, now.at.toLocalDate()))
                setTextViewText(R.id.n_time, "since ${now.at.format(TIME)}")
                setTextViewText(R.id.n_next_label, "$label in")
                setTextViewText(R.id.n_next_time, "at ${n.at.format(TIME)}")
            } else {
                setTextViewText(R.id.n_now_label, "Next")
                setTextViewText(R.id.n_prayer, label)
                setTextViewText(R.id.n_time, "at ${n.at.format(TIME)}")
                setTextViewText(R.id.n_next_label, "starts in")
                setViewVisibility(R.id.n_next_time, View.GONE)
            }
            // Same elapsedRealtime shift as the widgets, so the notification counts down without
            // further updates.
            setChronometer(R.id.n_count, SystemClock.elapsedRealtime() + remaining, null, true)
            setChronometerCountDown(R.id.n_count, true)
        }

        // The text form uses integer division. For 5,400,000 ms, 5,400,000/3,600,000 = 1 hour and
        // (5,400,000/60,000) % 60 = 30 minutes, giving "Starts in 1h 30m". This text is fixed
        // until the next refresh, while the chronometer keeps moving.
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_azan)
            .setContentTitle(title)
            .setContentText("Starts in ${remaining / 3_600_000}h ${(remaining / 60_000) % 60}m")
            .setCustomContentView(rv)
            .setCustomBigContentView(rv)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setContentIntent(openApp(ctx))
            .addAction(0, "Quick menu", FloatingService.menuIntent(ctx))
            .addAction(
                0, "Silence 30 min",
                PendingIntent.getActivity(
                    ctx, 4310,
                    Intent(ctx, MainActivity::class.java)
                        .putExtra("silence", "30").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setColor(0xFF0B1630.toInt())

        // Ongoing, silent and alert-once, so each refresh updates the notification in place
        // without sound. The silence action uses request code 4310, apart from openApp's 0,
        // because PendingIntent matching ignores extras and would otherwise merge the two.
        return b.build()
    }
}
