/*
 * Covers three Quran features. VerseWidget's update broadcast must fill its views with today's
 * reference. The reader must show its load-failure message. QuranAudioService, started after
 * playback stopped, must still go to the foreground before stopping itself.
 */
package com.draverio.smartazan

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertNotEquals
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
class QuranTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun verseWidgetShowsTodaysVerseOnUpdate() {
        val awm = AppWidgetManager.getInstance(app)
        // Binding id 7 to VerseWidget and naming it in the broadcast's extras makes the update
        // target that id; getViewFor then returns that id's views.
        shadowOf(awm).bindAppWidgetId(7, ComponentName(app, VerseWidget::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, VerseWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        fun text(id: Int) = shadowOf(awm).getViewFor(7)?.findViewById<TextView>(id)?.text?.toString().orEmpty()
        // The verse arrives later, so the main looper is stepped until v_ref ends with a space and
        // Verse.refForToday(). The English line must then differ from the offline message.
        idleUntil("today's verse on the widget") { text(R.id.v_ref).endsWith(" " + Verse.refForToday()) }
        assertNotEquals("Connect to the internet to load today's verse.", text(R.id.v_english))
    }

    @Test
    fun readerSaysTheTextCouldNotBeLoaded() = runComposeUiTest {
        // QuranApp is set on a real ComponentActivity, and that content is rendered again in the
        // test's composition so its nodes can be searched.
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { QuranApp({}) }
        setContent { a.content!!() }
        // The failure message is not there at once, so the test waits up to 10 s for it.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithText("The Quran text could not be loaded.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun playbackServiceStartedAfterPlaybackStoppedEntersTheForegroundBeforeStopping() {
        // A service started through startForegroundService must call startForeground even when it
        // has nothing to do. The test therefore requires a non-zero foreground notification id as
        // well as stopSelf.
        val svc = Robolectric.buildService(QuranAudioService::class.java).create().startCommand(0, 1).get()
        assertNotEquals(0, shadowOf(svc).lastForegroundNotificationId)
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
