/*
 * UI tests for the phone's secondary screens. show composes each screen alone with the Application
 * as LocalContext, so the screens read and write the same SharedPreferences the test seeds and
 * inspects. Screens that load data over the network are awaited with waitUntil on text that
 * appears only once loading is done.
 */
package com.draverio.smartazan

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.time.LocalDate
import java.time.YearMonth
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
    }

    private fun ComposeUiTest.show(screen: @Composable () -> Unit) =
        setContent { CompositionLocalProvider(LocalContext provides app) { screen() } }

    /**
     * Returns true for one or more matches. Unlike onNodeWithText, it never fails on zero or
     * several nodes.
     */
    private fun ComposeUiTest.has(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tasbihTapCountsAndCompletesRoundAtTarget() = runComposeUiTest {
        show { DhikrScreen(tasbeeh = true) }
        // A round is 33 taps, so after 32 the counter still shows 32 and the 33rd completes the
        // round.
        repeat(32) { onNodeWithText("Tap anywhere on the card").performClick() }
        onNodeWithText("32").assertExists()
        onNodeWithText("Tap anywhere on the card").performClick()
        onNodeWithText("Completed ✓").performClick()
        onNodeWithText("Round 2").assertExists()
        // 34 means 33 card taps plus the click on "Completed ✓", which is counted as well. The
        // total matches because only this dhikr was tapped.
        assertEquals(34, TasbihStore.count(app, "subhanallah"))
        assertEquals(34L, TasbihStore.total(app))
    }

    @Test
    fun duaSearchFindsChapterByTranslationWord() = runComposeUiTest {
        show { DuaScreen() }
        assertTrue(has("When waking up") && has("Daily Dua"))
        // "Forgiveness" comes from a translation, not a title. Chapters that do not match must
        // then be hidden.
        onNode(hasSetTextAction()).performTextInput("Forgiveness")
        onNodeWithText("Leaving the toilet").assertExists()
        assertFalse(has("When waking up") || has("Daily Dua"))
    }

    @Test
    fun zakatIsDueOnlyAboveNisab() = runComposeUiTest {
        // Silver at the stand-in's 30.85 USD/oz is 0.992 USD/g, so the silver nisab is 590.24.
        Locale.setDefault(Locale.US)
        // Seeds cash in the "zakat" preferences before the screen reads it on first composition.
        app.getSharedPreferences("zakat", 0).edit().putString("cash", "500").apply()
        show { ZakatScreen() }
        // The "· live" marker shows that prices have arrived. Before that the nisab, and so the
        // verdict, is not yet known.
        waitUntil(timeoutMillis = 10_000) { has("· live", substring = true) }
        onNodeWithText("Below the nisab – none due").assertExists()
        onNodeWithText("$0.00").assertExists()
        onNode(hasSetTextAction() and hasText("500")).performTextReplacement("1000")
        onNodeWithText("Above the nisab").assertExists()
        // 1000 is above the 590.24 nisab, and 2.5% of 1000 is $25.00.
        onNodeWithText("$25.00").assertExists()
    }

    @Test
    fun hijriCalendarShowsMonthForToday() = runComposeUiTest {
        show { HijriScreen() }
        waitUntil(timeoutMillis = 10_000) { has(" AH", substring = true) }
        val h = HijrahDate.from(LocalDate.now())
        // The month header uses Gregorian "MMMM yyyy" in the default locale, while the Hijri year
        // appears with " AH".
        onNodeWithText(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy"))).assertExists()
        onNodeWithText("${h.get(ChronoField.YEAR)} AH", substring = true).assertExists()
        // The day number may appear several times in the grid, so any match counts.
        assertTrue(has(h.get(ChronoField.DAY_OF_MONTH).toString()))
    }

    @Test
    fun lessonStepsThroughItsSlides() = runComposeUiTest {
        val wudu = LESSONS.first { it.id == "wudu" }
        show { LearnScreen() }
        onNodeWithText(wudu.title).performClick()
        onNodeWithText("1/${wudu.slides.size}").assertExists()
        // From slide 1, n − 1 taps on Next reach slide n.
        repeat(wudu.slides.size - 1) { onNodeWithText("Next ›").performClick() }
        onNodeWithText("${wudu.slides.size}/${wudu.slides.size}").assertExists()
        onNodeWithText(wudu.slides.last().title).assertExists()
        onNodeWithText("Done").performClick()
        // "Done" leaves the lesson and returns to the Learn list.
        onNodeWithText("Learn").assertExists()
    }
}
