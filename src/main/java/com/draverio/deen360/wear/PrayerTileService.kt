package com.draverio.deen360.wear

import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Tile that shows the next prayer with the day's times, or a prompt to sync
// from the phone when no upcoming prayer times are stored.
class PrayerTileService : TileService() {

    /**
     * ARGB colours: each hex literal is a Long, and toInt keeps its low 32 bits, giving the packed
     * alpha-red-green-blue Int that ColorBuilders.argb expects.
     */
    private val gold = 0xFFC9A24A.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val muted = 0xFF94A3B8.toInt()
    private val green = 0xFF4ADE9A.toInt()

    /**
     * Builds the tile's whole timeline in one pass from stored days, so the tile can switch to the
     * next prayer at each prayer time without another request.
     */
    override fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> {
        val timeline = TimelineBuilders.Timeline.Builder()
        // Flattens every stored day into one entry per prayer that has a time, then sorts by the
        // actual moment, so entries from several days interleave correctly.
        val all = State.days(this).flatMap { d ->
            PRAYERS.mapNotNull { p -> d.times[p]?.let { Next(p, d.date, it) } }
        }.sortedBy { it.at }
        val now = ZonedDateTime.now()
        // Strictly after now, so a prayer at this exact instant already counts as past; at most
        // twelve entries are kept.
        val upcoming = all.filter { it.at.isAfter(now) }.take(12)

        // With nothing upcoming, one entry with no validity window is added, and it shows the sync
        // prompt at all times.
        if (upcoming.isEmpty()) {
            timeline.addTimelineEntry(
                TimelineBuilders.TimelineEntry.Builder()
                    .setLayout(LayoutElementBuilders.Layout.Builder().setRoot(message("Open Deen360 on your phone to sync")).build())
                    .build()
            )
        } else {
            // Validity windows: each entry drives the tile until its prayer time.
            var start = 0L
            // The first window starts at 0, so it covers everything up to the first prayer. For
            // prayers at 12:30 and 15:45, the tile shows the 12:30 prayer until 12:30, then the
            // 15:45 prayer until 15:45.
            upcoming.forEach { n ->
                val end = n.at.toInstant().toEpochMilli()
                timeline.addTimelineEntry(
                    TimelineBuilders.TimelineEntry.Builder()
                        .setValidity(TimelineBuilders.TimeInterval.Builder().setStartMillis(start).setEndMillis(end).build())
                        .setLayout(LayoutElementBuilders.Layout.Builder().setRoot(layout(n)).build())
                        .build()
                )
                // The next window begins exactly where this one ends, so the windows neither
                // overlap nor leave gaps.
                start = end
            }
        }
        // The freshness interval is 21,600,000 ms (six hours), after which a new tile is
        // requested. The resources version must match the one returned by onTileResourcesRequest.
        return Futures.immediateFuture(
            TileBuilders.Tile.Builder()
                .setResourcesVersion("1")
                .setFreshnessIntervalMillis(6 * 60 * 60 * 1000L)
                .setTileTimeline(timeline.build())
                .build()
        )
    }

    /**
     * No images are used, so an empty resource bundle is returned under the same version "1".
     */
    override fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest) =
        Futures.immediateFuture(ResourceBuilders.Resources.Builder().setVersion("1").build())

    /**
     * Text is capped at two lines; bold maps to weight 700, otherwise 400.
     */
    private fun text(s: String, size: Float, color: Int, bold: Boolean = false) =
        LayoutElementBuilders.Text.Builder()
            .setText(s).setMaxLines(2)
            .setFontStyle(LayoutElementBuilders.FontStyle.Builder()
                .setSize(DimensionBuilders.sp(size)).setColor(ColorBuilders.argb(color))
                .setWeight(if (bold) 700 else 400).build())
            .build()

    private fun spacer(h: Float) = LayoutElementBuilders.Spacer.Builder()
        .setHeight(DimensionBuilders.dp(h)).build()

    /**
     * Tapping launches MainActivity from this app's own package.
     */
    private fun openApp() = ModifiersBuilders.Modifiers.Builder()
        .setClickable(ModifiersBuilders.Clickable.Builder()
            .setId("open")
            .setOnClick(ActionBuilders.LaunchAction.Builder()
                .setAndroidActivity(ActionBuilders.AndroidActivity.Builder()
                    .setPackageName(packageName)
                    .setClassName(MainActivity::class.java.name)
                    .build())
                .build())
            .build())
        .build()

    /**
     * Fills the whole tile so that a tap anywhere opens the app.
     */
    private fun message(s: String) = LayoutElementBuilders.Box.Builder()
        .setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand())
        .setModifiers(openApp())
        .addContent(text(s, 14f, white))
        .build()

    private fun layout(n: Next): LayoutElementBuilders.LayoutElement {
        // Looked up separately from the Next entry; if it is null, only the header and time are
        // drawn, with no row of the day's prayers.
        val day = State.day(this, n.day)
        val col = LayoutElementBuilders.Column.Builder()
            .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
            .addContent(text("NEXT", 11f, gold, true))
            .addContent(text(label(n.prayer, n.day), 22f, white, true))
            .addContent(text(n.at.format(TIME), 18f, gold, true))
            .addContent(spacer(6f))
        if (day != null) {
            val row = LayoutElementBuilders.Row.Builder()
            // Prayers with no stored time on this day are skipped, and so is the spacer that would
            // have followed them.
            PRAYERS.forEachIndexed { i, p ->
                val t = day.times[p] ?: return@forEachIndexed
                // The highlighted next prayer takes precedence over the completed state, so it
                // stays gold even when done reports true.
                val color = when {
                    p == n.prayer -> gold
                    day.done(p) -> green
                    else -> muted
                }
                row.addContent(
                    LayoutElementBuilders.Column.Builder()
                        .setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
                        .addContent(text(label(p, n.day).take(3), 10f, color, p == n.prayer))
                        .addContent(text(t.format(DateTimeFormatter.ofPattern("h:mm")), 10f, color))
                        .build()
                )
                // Spacers go only between columns, so nothing is added after the last prayer in
                // PRAYERS.
                if (i < PRAYERS.lastIndex) {
                    row.addContent(LayoutElementBuilders.Spacer.Builder().setWidth(DimensionBuilders.dp(5f)).build())
                }
            }
            // The row is added below the 6 dp spacer, so the day's times sit under the next-prayer
            // header.
            col.addContent(row.build())
        }
        return LayoutElementBuilders.Box.Builder()
            .setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand())
            .setModifiers(openApp())
            .addContent(col.build())
            .build()
    }
}
