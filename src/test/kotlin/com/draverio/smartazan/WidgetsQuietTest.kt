/*
 * Covers the next-prayer widget and the Quiet silencing features. Widgets.refresh fills
 * NextPrayerWidget and arms a WidgetRefreshReceiver alarm. Floating and FloatingService start a
 * manual silence recorded by Quiet. Quiet.evaluate turns presence in a saved place's geofence into
 * a "mosque" silence, but not while unpaid. billing() switches the premium state, and setUp puts
 * the ringer in normal mode so each change to vibrate shows.
 */
package com.draverio.smartazan

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.google.android.gms.location.GeofencingClient
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WidgetsQuietTest {
    private lateinit var app: Application
    private lateinit var audio: AudioManager
    /**
     * A point in east London. The saved mosque, the simulated arrival and the GPS fix all use it.
     */
    private val mosque = Location("gps").apply { latitude = 51.5194; longitude = -0.0714 }

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("tutorial", 0).edit().putBoolean("seen", true).apply()
        AppSettings.save(app, AppSettings(address = "London", latitude = 51.5072, longitude = -0.1276))
        audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Each test starts from normal mode, so a later VIBRATE can only come from the code under
        // test.
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    }

    @After fun unpaid() { PlayStore.owned.clear() }

    /** The store owns [premium] or nothing; a fresh billing connection, as on the next app start, reads it. */
    private fun billing(premium: Boolean) {
        PlayStore.owned.clear()
        if (premium) PlayStore.owned += Purchase(listOf("premium"), "tok1")
        Give::class.java.getDeclaredField("client").apply { isAccessible = true }.set(Give, null)
        Give.connect(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refreshBindsTheNextPrayerAndArmsTheRefreshAlarm() {
        val awm = AppWidgetManager.getInstance(app)
        val id = 1
        shadowOf(awm).bindAppWidgetId(id, ComponentName(app, NextPrayerWidget::class.java))
        runBlocking { Widgets.refresh(app) }

        val s = AppSettings.load(app)
        val now = ZonedDateTime.now()
        val today = runBlocking { PrayerTimes.dayInfo(app, s, LocalDate.now()) }
        // The expected next prayer is the first of PRAYERS still ahead today; once none is left,
        // it is tomorrow's Fajr.
        val (prayer, at) = PRAYERS.map { it to today.times.getValue(it) }.firstOrNull { it.second.isAfter(now) }
            ?: ("Fajr" to runBlocking { PrayerTimes.dayInfo(app, s, LocalDate.now().plusDays(1)) }.times.getValue("Fajr"))
        val view = shadowOf(awm).getViewFor(id)
        val next = view.findViewById<TextView>(R.id.w_next)!!.text.toString()
        // The label must start with prayerLabel for that prayer and its date, and the time text
        // must be formatted with TIME.
        assertTrue(next, next.startsWith(prayerLabel(prayer, at.toLocalDate())))
        assertEquals(at.format(TIME), view.findViewById<TextView>(R.id.w_time)!!.text.toString())

        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // single() allows exactly one refresh alarm.
        val alarm = shadowOf(am).scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == WidgetRefreshReceiver::class.java.name
        }
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // The refresh fires in the future but no later than 2 s after the next prayer. For a
        // prayer at 13:00:00, the alarm may be set as late as 13:00:02.
        assertTrue(alarm.triggerAtTime <= at.toInstant().toEpochMilli() + 2000)
    }

    @Test
    fun quickSilenceSetsTheRingerAndSoundBackRestoresIt() {
        Floating.silence(app, 15)
        // idleUntil gives up after 100 steps of about 200 ms each, 100 ms of looper time and 100
        // ms of sleep.
        idleUntil("the quick silence") { Quiet.silenced(app)?.source == "manual" }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)

        Floating.soundBack(app)
        idleUntil("the sound to come back") { Quiet.silenced(app) == null }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test
    fun evaluateLeavesThePhoneAloneWhileUnpaid() {
        // Fine and background location are granted before any fence work starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        billing(premium = true)
        Quiet.addSaved(app, Quiet.Saved("East London Mosque", mosque.latitude, mosque.longitude))
        // Only the saved-mosque option is on; nearby is off.
        Quiet.save(app, Quiet.Options(mosque = true, nearby = false))
        Thread.sleep(1000)
        // force = true makes updateFences run for this position. The registered fence's requestId
        // must equal the saved place's id.
        runBlocking { Quiet.updateFences(app, mosque.latitude to mosque.longitude, force = true) }
        val saved = Quiet.saved(app).single()
        assertTrue(GeofencingClient.fences.any { it.requestId == saved.id })

        // The fences stay; the subscription ends before the phone arrives.
        billing(premium = false)
        // moveTo reports the phone at the mosque, and the wait ends once Quiet.inside holds the
        // place's id.
        GeofencingClient.moveTo(app, mosque)
        idleUntil("the arrival") { saved.id in Quiet.inside(app) }
        Thread.sleep(500)
        // Inside the fence but unpaid, evaluate must leave the ringer normal and record no
        // silence.
        runBlocking { Quiet.evaluate(app) }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(null, Quiet.silenced(app))

        // At the same position, now paid, evaluate must switch to vibrate with source "mosque".
        billing(premium = true)
        runBlocking { Quiet.evaluate(app) }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals("mosque", Quiet.silenced(app)?.source)

        // Removing the place while inside it ends the hold.
        Quiet.removeSaved(app, saved)
        // Removal takes the id out of inside, and evaluate then clears the silence.
        idleUntil("the place to be left") { saved.id !in Quiet.inside(app) }
        runBlocking { Quiet.evaluate(app) }
        assertEquals(null, Quiet.silenced(app))
    }

    @Test
    fun savingAMosqueAddsItToTheListAndTheScreenShowsIt() = runComposeUiTest {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(mosque).apply { time = System.currentTimeMillis() })
        // Page 24 holds the saved-places list.
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open_page", 24))
            .setup().get()
        setContent { a.content!!() }

        onNodeWithText("\uff0b Save where I am now").performClick()
        waitUntil(timeoutMillis = 15_000) { runCatching { onNodeWithText("Save this mosque").assertExists() }.isSuccess }
        // Saving with the suggested name must store "My mosque" at the fix's latitude, and the
        // list must show it.
        onNodeWithText("Save").performClick()
        waitForIdle()

        val saved = Quiet.saved(app).single()
        assertEquals("My mosque", saved.name)
        assertEquals(mosque.latitude, saved.lat, 1e-9)
        onNodeWithText("My mosque").assertExists()
    }

    @Test
    fun floatingMenuSilenceItemSilences() {
        ShadowSettings.setCanDrawOverlays(true)
        // menuIntent gives a PendingIntent. Its saved Intent starts the service the same way the
        // menu would.
        val start = shadowOf(FloatingService.menuIntent(app)).savedIntent
        Robolectric.buildService(FloatingService::class.java, start).create().startCommand(0, 1)
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The item is found by walking every view added to the WindowManager and keeping the
        // TextViews.
        val item = Shadow.extract<ShadowWindowManagerImpl>(wm).views.flatMap { texts(it) }.single { it.text == "Silence 30 min" }
        item.performClick()
        idleUntil("the quick silence") { Quiet.silenced(app)?.source == "manual" }
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        val until = Quiet.silenced(app)!!.until - System.currentTimeMillis()
        // The silence lasts 30 minutes from the click, and the 29-minute lower bound allows for
        // time passing before this check. For example, a check 5 s later sees 29 min 55 s left.
        assertTrue(until in 29 * 60_000L..30 * 60_000L)
    }

    /**
     * Depth-first walk. A TextView, including subclasses such as Button, is kept; a ViewGroup is
     * searched child by child; any other view adds nothing.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
