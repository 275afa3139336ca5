/*
 * Exercises the watch module against the phone's sync and tracking code under Robolectric. Each
 * test either lets WearSync push the phone's real week or writes a one-day snapshot by hand with
 * pushToday, whose prayer times sit at fixed minute offsets from `now`. The watch page, tile,
 * complication and ring then read that snapshot back through State. Because every time is relative
 * to `now`, expectations such as Maghrib being next, 65 minutes ahead, hold whenever the suite
 * runs. A test that moves `now` must do so before calling pushToday.
 */
package com.draverio.deen360.wear

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.draverio.smartazan.AppSettings
import com.draverio.smartazan.PrayerTimes
import com.draverio.smartazan.Reminders
import com.draverio.smartazan.Tracker
import com.draverio.smartazan.WearSync
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WearTest {
    private lateinit var app: Application
    /**
     * JUnit 4 builds a new instance for each test method, so `today` and `now` are read fresh per
     * test. `now` is a var so one test can pin it; `today` never follows it.
     */
    private val today = LocalDate.now()
    private var now = ZonedDateTime.now()
    // Minutes from now: Asr is under way, Dhuhr has ended, Maghrib is next.
    private val offsets = mapOf("Fajr" to -400L, "Sunrise" to -330L, "Dhuhr" to -150L, "Asr" to -60L, "Maghrib" to 65L, "Isha" to 150L)
    /**
     * Throws for any name missing from offsets. For example, at("Maghrib") is now plus 65 minutes.
     */
    private fun at(p: String) = now.plusMinutes(offsets.getValue(p))

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
    }

    /** Puts a one-day snapshot on the Data Layer the way WearSync does (Fajr already ticked). */
    private fun pushToday() {
        // Maps each of the six names, Sunrise included, to epoch milliseconds.
        val times = JSONObject().apply { offsets.keys.forEach { put(it, at(it).toInstant().toEpochMilli()) } }
        // The Hijri text is what the Hijri-offset check in latePrayerOpensPrompt shifts: two +1
        // taps turn "1 Shawwal 1446" into "3 Shawwal 1446".
        val day = JSONObject().put("date", today.toString()).put("hijri", "1 Shawwal 1446").put("ramadan", false)
            .put("times", times).put("prayed", 1).put("qada", 0)
        val json = JSONObject().put("place", "London").put("lat", 51.5072).put("lng", -0.1276).put("days", JSONArray().put(day))
        // The watch reads the whole snapshot as one string under the "json" key at
        // State.PATH_STATE. setUrgent asks the Data Layer to deliver the item without batching.
        val req = PutDataMapRequest.create(State.PATH_STATE).apply { dataMap.putString("json", json.toString()) }
        Wearable.getDataClient(app).putDataItem(req.asPutDataRequest().setUrgent())
    }

    /**
     * Flattens a tile layout depth first, in child order, so callers can take the first few texts
     * in reading order. Any element other than Text, Box, Column or Row, spacers and arcs
     * included, adds nothing.
     */
    private fun texts(e: LayoutElementBuilders.LayoutElement?): List<String> = when (e) {
        is LayoutElementBuilders.Text -> listOf(e.text)
        is LayoutElementBuilders.Box -> e.contents.flatMap { texts(it) }
        is LayoutElementBuilders.Column -> e.contents.flatMap { texts(it) }
        is LayoutElementBuilders.Row -> e.contents.flatMap { texts(it) }
        else -> emptyList()
    }

    @Test
    fun phonePushReachesWatchPage() = runComposeUiTest {
        val s = AppSettings(address = "London", latitude = 51.5072, longitude = -0.1276)
        AppSettings.save(app, s)
        runBlocking { WearSync.pushNow(app) }
        // pushNow sends eight days, from yesterday to six days ahead.
        assertEquals((-1L..6L).map { today.plusDays(it) }, State.days(app).map { it.date })
        // Works out the expected next prayer on its own. It takes every time from the same eight
        // days, keeps only names in PRAYERS that are still in the future, and picks the earliest.
        val next = runBlocking { (-1L..6L).flatMap { PrayerTimes.dayInfo(app, s, today.plusDays(it)).times.entries } }
            .filter { it.key in PRAYERS && it.value.isAfter(ZonedDateTime.now()) }.minBy { it.value }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.content!!() }
        onNodeWithText("NEXT").assertExists()
        // Uses the all-nodes query because the label may appear more than once on the page.
        assertTrue(onAllNodesWithText(label(next.key, next.value.toLocalDate())).fetchSemanticsNodes().isNotEmpty())
        // The page shows times in the device zone, so the expected text is converted the same way
        // before formatting.
        onNodeWithText("at " + next.value.withZoneSameInstant(ZoneId.systemDefault()).format(TIME)).assertExists()
    }

    @Test
    fun watchTickReachesPhoneTracker() = runBlocking {
        // With `late = false`, record ticks the prayer in Tracker. With `late = true`, it marks
        // the prayer made up in Reminders instead.
        pushToday()
        TickLog.record(app, today, "Asr", late = false)
        TickLog.record(app, today, "Dhuhr", late = true)
        assertTrue(Tracker.prayed(app, today, "Asr"))
        assertTrue(Reminders.madeUp(app, today, "Dhuhr"))
        val log = TickLog.flow(app).first()
        // Keys are "date|prayer" and values are the late flag. Fajr comes from the snapshot's
        // prayed mask, not from a record call.
        assertEquals(mapOf("$today|Fajr" to false, "$today|Dhuhr" to true, "$today|Asr" to false), log)
        TickLog.clear(app, today, "Asr")
        assertFalse(Tracker.prayed(app, today, "Asr"))
    }

    @Test
    fun tileStartsAtNextPrayer() {
        pushToday()
        val tile = Robolectric.setupService(PrayerTileService::class.java)
            .onTileRequest(RequestBuilders.TileRequest.Builder().build()).get()
        val entries = tile.tileTimeline!!.timelineEntries
        // The timeline holds one entry per prayer still ahead. Asr is already under way, so the
        // entries end at Maghrib and then Isha.
        assertEquals(listOf(at("Maghrib"), at("Isha")).map { it.toInstant().toEpochMilli() }, entries.map { it.validity!!.endMillis })
        // texts walks the layout in order, so the first three texts are the heading, the prayer
        // label and its time.
        assertEquals(listOf("NEXT", label("Maghrib", today), at("Maghrib").format(TIME)), texts(entries[0].layout!!.root).take(3))
    }

    @Test
    fun nextPrayerComplicationCountsDown() = runBlocking {
        pushToday()
        val data = Robolectric.setupService(NextPrayerComplication::class.java)
            .onComplicationRequest(ComplicationRequest(1, ComplicationType.SHORT_TEXT)) as ShortTextComplicationData
        assertEquals("Maghrib", data.title!!.getTextAt(app.resources, Instant.now()).toString())
        // Maghrib sits 65 minutes after `now`, which reads as "1h 5m".
        assertEquals("1h 5m", data.text.getTextAt(app.resources, Instant.now()).toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ringPaintsNoElapsedArcInTheFirstSecondOfAWindow() {
        // At 15:00 Dhuhr runs 12:30–14:00, so no name, tick, marker or cursor lies on the probe.
        now = today.atTime(15, 0).atZone(ZoneId.systemDefault())
        pushToday()
        // At Asr's first moment nothing of it has elapsed, so Dhuhr's arc keeps its past colour.
        val bmp = Ring.render(app, at("Asr"))!!
        // The probe sits 8 minutes into Dhuhr, at 12:38.
        val t = at("Dhuhr").plusMinutes(8)
        // On a 12-hour dial each minute is half a degree. At 12:38 that gives (0 * 60 + 38) / 2 =
        // 19 degrees.
        val a = Math.toRadians(((t.hour % 12) * 60 + t.minute) / 2.0)
        // 225 is the centre of the 450-pixel bitmap. Sine gives x, and cosine is subtracted from
        // y, so zero degrees is at the top and angles run clockwise.
        val x = 225 + Math.sin(a) * 189.6
        val y = 225 - Math.cos(a) * 189.6
        // The colour is compared exactly, so any change to the ring's past colour or its
        // antialiasing at this point breaks the test.
        assertEquals(0xFF1A2546.toInt(), bmp.getPixel(x.toInt(), y.toInt()))
    }

    @Test
    fun latePrayerOpensPrompt() = runComposeUiTest {
        pushToday()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.content!!() }
        // The snapshot leaves Dhuhr ended and unticked, so a late entry is offered for it.
        onNodeWithText("late — tick").performClick()
        onNodeWithText("You missed ${label("Dhuhr", today)}").assertExists()
        onNodeWithText("Made up  ⌁").performClick()
        // Polls because the made-up flag may be stored after the click returns.
        waitUntil { Reminders.madeUp(app, today, "Dhuhr") }
        // The Hijri setting lies below the fold, so the scrollable container is scrolled to it
        // first.
        onNode(hasScrollAction()).performScrollToNode(hasText("Hijri day +0"))
        onNodeWithText("Hijri day +0").performClick()
        // The first click relabels the button, so the second click targets the new "+1" text.
        onNodeWithText("Hijri day +1").performClick()
        onNodeWithText("Hijri day +2").assertExists()
        onNodeWithText("3 Shawwal 1446", substring = true).assertExists()
    }
}
