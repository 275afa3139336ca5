/*
 * Tests the daily prayer tracker and the features that read it. Tracker keeps one bit mask per
 * day: bit 0 is Fajr, bit 1 Dhuhr and bit 2 Asr, as 0b00101 after ticking Fajr and Asr shows.
 * Tracker.streak, TickCheck's late-answer dialog and Qada's import all work from those masks. A
 * prayer flagged as made up in Reminders drops out of the missed count. Other tests cover the
 * Ramadan timetable, make-up fasts in Fasting, the fasting progress bar, and the Hajj verdict and
 * season.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class TrackerTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val london = AppSettings(address = "London", latitude = 51.5074, longitude = -0.1278)
    /**
     * Fixed when the test instance is made, so every call in a test uses the same day even across
     * midnight.
     */
    private val today = LocalDate.now()

    @Before fun server() { StandIn.start() }

    @Test
    fun tickingPrayersSetsTheMaskAndTheStreakShownOnTheTracker() = runComposeUiTest {
        // Ticking every prayer on the two previous days fills both masks to 31. toggle flips a
        // bit, so a second toggle clears it.
        PRAYERS.forEach { Tracker.toggle(ctx, today.minusDays(1), it); Tracker.toggle(ctx, today.minusDays(2), it) }
        Tracker.toggle(ctx, today, "Fajr")
        Tracker.toggle(ctx, today, "Asr")
        assertEquals(0b00101, Tracker.mask(ctx, today))
        assertEquals(31, Tracker.mask(ctx, today.minusDays(1)))
        // Today not complete yet does not break the streak.
        assertEquals(2, Tracker.streak(ctx))
        // Toggling Isha again two days back clears it. That day falls short, so only yesterday
        // counts: streak 1.
        Tracker.toggle(ctx, today.minusDays(2), "Isha")
        assertEquals(1, Tracker.streak(ctx))
        setContent { CompositionLocalProvider(LocalContext provides ctx) { TrackerScreen() } }
        // The screen's streak label must read 1.
        onNodeWithText("\uD83D\uDD25 1-day streak").assertExists()
    }

    @Test
    fun aPastPrayerAsksFirstAndALateAnswerMarksQada() = runComposeUiTest {
        AppSettings.save(ctx, london)
        val day = today.minusDays(3)
        // Three days back, a tap does not tick at once. The mask stays 0 and the dialog asks
        // first.
        TickCheck.tap(ctx, day, "Dhuhr") {}
        assertEquals(0, Tracker.mask(ctx, day))
        setContent { CompositionLocalProvider(LocalContext provides ctx) { TickCheckDialog() } }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Was Dhuhr prayed on time?")).fetchSemanticsNodes().isNotEmpty() }
        // Answering "made up later" leaves the prayer unticked but records it as made up in
        // Reminders.
        onNodeWithText("No – I made it up later (qada)").performClick()
        waitForIdle()
        assertEquals(0, Tracker.mask(ctx, day))
        assertTrue(Reminders.madeUp(ctx, day, "Dhuhr"))
    }

    @Test
    fun qadaImportCountsUntickedDaysOnce() {
        Tracker.setMask(ctx, today.minusDays(3), 0b00011)              // Fajr, Dhuhr
        Tracker.setMask(ctx, today.minusDays(2), 31)
        Tracker.setMask(ctx, today.minusDays(1), 0b00001)              // Fajr; Isha made up later
        Reminders.setMadeUp(ctx, today.minusDays(1), "Isha", true, sync = false)
        Tracker.setMask(ctx, today, 0)                                  // today is never imported
        // Worked count: three days back lacks Asr, Maghrib and Isha, and two days back is full.
        // Yesterday lacks Dhuhr, Asr and Maghrib, its Isha being made up. That gives Fajr 0, Dhuhr
        // 1, Asr 2, Maghrib 2, Isha 1.
        assertEquals(mapOf("Fajr" to 0, "Dhuhr" to 1, "Asr" to 2, "Maghrib" to 2, "Isha" to 1), Qada.trackerMissed(ctx))
        Qada.importTracker(ctx)
        // The import adds those 6 to what is owed. Running it again must not add them twice.
        assertEquals(6, Qada.totalOwed(ctx))
        Qada.importTracker(ctx)
        assertEquals(6, Qada.totalOwed(ctx))
    }

    @Test
    fun ramadanShowsTheTimetableForASetLocation() = runComposeUiTest {
        // RamadanScreen builds the timetable for the London settings passed in. The test waits up
        // to 20 s for its heading, and the missing-location hint must not appear.
        setContent { CompositionLocalProvider(LocalContext provides ctx) { RamadanScreen(london) } }
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Timetable – Ramadan ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Suhur ends").assertExists()
        onNodeWithText("Iftar").assertExists()
        onNodeWithText("Set and save your location in Settings first.").assertDoesNotExist()
    }

    @Test
    fun addingAMissedFastWithAReasonRecordsItAndALoggedFastCountsDown() = runComposeUiTest {
        AppSettings.save(ctx, london)
        setContent { CompositionLocalProvider(LocalContext provides ctx) { FastingScreen() } }
        onNodeWithText("Make up").performClick()
        onNodeWithText("+ Add missed fasts").performClick()
        // Choosing woman and then period brings up the rule that these days are made up later with
        // no fidyah.
        onNodeWithText("I'm a woman").performClick()
        onNodeWithText("My period").performClick()
        onNodeWithText("Make up each day later – no fidyah.").assertExists()
        // The count starts at one, so a single +10 gives the 11 days asserted below.
        onNodeWithText("+10").performScrollTo().performClick()
        onNodeWithText("Add").performScrollTo().performClick()
        waitForIdle()
        val e = Fasting.entries(ctx).single()
        assertEquals(Fasting.Reason.PERIOD, e.reason)
        assertEquals(11, e.days)
        // The sex chosen in the dialog is stored as well.
        assertEquals("woman", Fasting.sex(ctx))
        onNodeWithText("11 make-up fasts left").assertExists()
        // A fast logged outside Ramadan makes one up; unlogging gives it back.
        val shawwal = Fasting.gregorian(ctx, 1447, 10, 10)
        Fasting.setFasted(ctx, shawwal, true)
        assertEquals(1, Fasting.entries(ctx).single().done)
        Fasting.setFasted(ctx, shawwal, false)
        assertEquals(0, Fasting.entries(ctx).single().done)
        // Month 9 is Ramadan, and a fast logged there leaves done at 0.
        Fasting.setFasted(ctx, Fasting.gregorian(ctx, 1447, 9, 10), true)
        assertEquals(0, Fasting.entries(ctx).single().done)
    }

    @Test
    fun halfwayThroughTheFastTheBarIsHalfGold() = runComposeUiTest {
        val info = runBlocking { PrayerTimes.dayInfo(ctx, london, today) }
        val fajr = info.times.getValue("Fajr")
        // The time halfway between Fajr and Maghrib. For example, Fajr 04:00 and Maghrib 20:00
        // give 12:00, which should show as 50%.
        val halfway = fajr.plus(Duration.between(fajr, info.times.getValue("Maghrib")).dividedBy(2))
        // The clock is passed in as state, so the tab draws exactly this instant instead of the
        // real time.
        setContent { FastingTodayTabContent(today, ctx, london, TIME, mutableStateOf(info), mutableStateOf(halfway)) }
        onNodeWithText("Fasting · 50%").assertExists()
        val px = onRoot().captureToImage().toPixelMap()
        // Each pixel row becomes a string: g for pixels equal to gold, . otherwise. A run of 40 g
        // shows that a gold bar was drawn.
        val rows = (0 until px.height).map { y -> (0 until px.width).joinToString("") { if (px[it, y] == gold) "g" else "." } }
        assertTrue(rows.any { "g".repeat(40) in it })
    }

    @Test
    fun hajjVerdictFollowsTheAnswers() = runBlocking {
        val base = mapOf("muslim" to "yes", "adult" to "yes", "sane" to "yes", "done" to "no",
            "health" to "yes", "money" to "yes", "route" to "yes")
        // With money unanswered the verdict is INCOMPLETE, and with every answer yes it is
        // DUE_NOW. Health "never" makes it BADAL. Adding money "no" to that gives DUE_WHEN_ABLE.
        assertEquals(Hajj.Verdict.INCOMPLETE, Hajj.verdict(ctx) { (base - "money")[it] }.first)
        assertEquals(Hajj.Verdict.DUE_NOW, Hajj.verdict(ctx) { base[it] }.first)
        assertEquals(Hajj.Verdict.BADAL, Hajj.verdict(ctx) { (base + ("health" to "never"))[it] }.first)
        assertEquals(Hajj.Verdict.DUE_WHEN_ABLE, Hajj.verdict(ctx) { (base + ("money" to "no") + ("health" to "never"))[it] }.first)
        // A woman without a mahram: due now for Maliki, not yet for Hanafi.
        Fasting.setSex(ctx, "woman")
        // The verdict here is read after setting the sex through Fasting and the madhab through
        // saved AppSettings.
        val woman = base + ("mahram" to "none")
        AppSettings.save(ctx, london.copy(madhab = "maliki"))
        assertEquals(Hajj.Verdict.DUE_NOW, Hajj.verdict(ctx) { woman[it] }.first)
        AppSettings.save(ctx, london.copy(madhab = "hanafi"))
        assertEquals(Hajj.Verdict.DUE_WHEN_ABLE, Hajj.verdict(ctx) { woman[it] }.first)
        // The season lies ahead, days 8–13 of Dhu al-Hijjah.
        val (_, from, to) = Hajj.nextHajj(ctx)
        assertFalse(to.isBefore(LocalDate.now()))
        // Days 8 to 13 inclusive lie 5 apart by epoch day.
        assertEquals(5, to.toEpochDay() - from.toEpochDay())
    }

    @Test
    fun howToApplyTellsADirectCountryToBookOnThePlatform() = runComposeUiTest {
        // With the country set to GB, "How to apply" must show text about booking a package
        // directly, within 15 s.
        Hajj.setCountry(ctx, "GB")
        setContent { CompositionLocalProvider(LocalContext provides ctx) { HajjScreen() } }
        onNodeWithText("How to apply").performClick()
        waitUntil(timeoutMillis = 15_000) {
            onAllNodes(hasText("book a Hajj package directly", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
