/*
 * Drives MainActivity's screens through Compose: the bottom bar, the open_page extra, and the
 * Settings page. Save on the Settings page must store AppSettings and arm the AlarmReceiver alarm.
 * Each test builds the activity with Robolectric, then renders its content in the test's
 * composition through show. The local idleUntil steps the main looper on every poll, so work
 * posted there by the activity can finish while waitUntil checks the condition.
 */
package com.draverio.smartazan

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.lifecycleScope
import java.time.Duration
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
        // The first-run tour would cover the pages.
        app.getSharedPreferences("tutorial", 0).edit().putBoolean("seen", true).apply()
        // Every test starts with London saved, so pages that need a location have one.
        AppSettings.save(app, AppSettings(address = "London", latitude = 51.5072, longitude = -0.1276))
    }

    /**
     * open_page is added only when a page is given, so launch() opens the default page.
     */
    private fun launch(page: Int? = null): MainActivity {
        val i = Intent(app, MainActivity::class.java)
        if (page != null) i.putExtra("open_page", page)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    /**
     * Keeping the activity in a MutableState lets a test swap in a new activity and have the
     * composition switch to its content, as the Save test does.
     */
    private fun ComposeUiTest.show(a: MainActivity): MutableState<MainActivity> {
        val shown = mutableStateOf(a)
        setContent { shown.value.content!!() }
        return shown
    }

    /**
     * waitUntil alone does not run the Robolectric main looper's delayed work, so each poll first
     * advances it by 50 ms.
     */
    private fun ComposeUiTest.idleUntil(timeoutMillis: Long = 15_000, cond: () -> Boolean) = waitUntil(timeoutMillis = timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }

    @Test
    fun opensOnHomeAndTheBarSwitchesScreens() = runComposeUiTest {
        // Home shows the Prayer Tracker. Each bar item, and the Settings icon found by its content
        // description, must bring up its own page's text.
        show(launch())
        onNodeWithText("Prayer Tracker").assertExists()
        onNodeWithText("Prayers").performClick()
        onNodeWithText("Adhan and alarm settings ›").assertExists()
        onNodeWithText("More").performClick()
        onNodeWithText("Salah guide").assertExists()
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Where the Adhan plays").assertExists()
    }

    @Test
    fun openPageExtraOpensThatPage() = runComposeUiTest {
        // Page 23 must show the Salah guide in place of home.
        show(launch(page = 23))
        onNodeWithText("Salah guide").assertExists()
        onNodeWithText("Prayer Tracker").assertDoesNotExist()
    }

    @Test
    fun settingSavedOnSettingsSurvivesANewActivityAndArmsTheAlarm() = runComposeUiTest {
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val settings = launch(page = 4)
        val shown = show(settings)
        // The start-up scheduling, made with the old settings, ends first so it cannot cancel what Save arms.
        idleUntil(30_000) { settings.lifecycleScope.coroutineContext.job.children.none() }
        // Opening this section reveals the per-prayer switches.
        onNodeWithText("Adhan or alarm for each prayer").performScrollTo().performClick()
        // The prayers' switches share one parent, Fajr's first.
        onAllNodes(isToggleable() and hasAnySibling(hasText("Fajr"))).onFirst().performScrollTo().performClick()
        onNodeWithText("Save").performScrollTo().performClick()
        // Only alarms whose PendingIntent targets AlarmReceiver count; any other scheduled alarm
        // is ignored.
        val toReceiver = { shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name } }
        idleUntil { toReceiver().isNotEmpty() }
        assertTrue(AppSettings.load(app).prayers.getValue("Fajr").enabled)
        // single() also requires exactly one such alarm, and it must carry Fajr in
        // Scheduler.EXTRA_PRAYER.
        assertEquals("Fajr", shadowOf(toReceiver().single().operation).savedIntent.getStringExtra(Scheduler.EXTRA_PRAYER))

        // A fresh activity on page 1 reads the stored settings anew. Exactly one "Adhan on"
        // description there shows the saved Fajr switch.
        shown.value = launch(page = 1)
        idleUntil { onAllNodesWithContentDescription("Adhan on").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun savingAClearedAddressSavesNoLocation() = runComposeUiTest {
        val settings = launch(page = 4)
        show(settings)
        // Waits for the start-up scheduling to finish first, as in the test above.
        idleUntil(30_000) { settings.lifecycleScope.coroutineContext.job.children.none() }
        onNodeWithText("Location & prayer times").performScrollTo().performClick()
        // The address field is found by its set-text action and its "Where do you live?" text,
        // then emptied.
        onNode(hasSetTextAction() and hasText("Where do you live?")).performScrollTo().performTextClearance()
        onNodeWithText("Save").performScrollTo().performClick()
        idleUntil { onAllNodes(hasText("✔ Saved · next times synced")).fetchSemanticsNodes().isNotEmpty() }
        // setUp stored coordinates for London, yet saving an empty address must leave no location
        // stored.
        assertFalse(AppSettings.load(app).hasLocation)
    }
}
