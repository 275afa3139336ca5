/*
 * Drives the phone's Adhan chain end to end under Robolectric. Scheduler arms an AlarmManager
 * alarm aimed at AlarmReceiver. Firing it starts AzanService, which plays audio and then re-arms
 * the next prayer. The shadow alarm manager and shadow media player record what is scheduled and
 * played, so each test fires alarms by hand, runs the started service with runStartedService and
 * waits with idleUntil. setUp enables every prayer with the Makkah.mp3 Adhan at a fixed London
 * position, so one alarm is due from the start of each test.
 */
package com.draverio.smartazan

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.CastSpeaker
import standin.StandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private lateinit var app: Application
    private lateinit var am: AlarmManager
    /**
     * Filled in creation order by the create listener, so played[0] is the first sound and
     * played[1] the one after it.
     */
    private val played = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        StandIn.start()
        app = RuntimeEnvironment.getApplication()
        am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Every source reports a 1000 ms length and no preparation delay, so each clip finishes
        // after a second of looper time and the next can follow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow }
        AppSettings.save(app, AppSettings(latitude = 51.5072, longitude = -0.1276,
            prayers = PRAYERS.associateWith { PrayerSetting(enabled = true, azan = "Makkah.mp3") }))
    }

    private fun intentOf(a: ScheduledAlarm): Intent = shadowOf(a.operation).savedIntent
    /**
     * Matches on the alarm intent's target class. An alarm whose intent has no component is never
     * returned.
     */
    private fun alarmsTo(cls: Class<*>) = shadowOf(am).scheduledAlarms.filter { intentOf(it).component?.className == cls.name }

    /** Runs the service for the start that the receiver or the settings row asked for. */
    private fun runStartedService() {
        // Takes the next queued service start from the shadow application. A missing start becomes
        // a test failure rather than a null.
        val i = shadowOf(app).nextStartedService ?: throw AssertionError("AzanService was not started")
        assertEquals(AzanService::class.java.name, i.component?.className)
        // Builds the service with the recorded intent and delivers it with flags 0 and start id 1.
        // The main looper is then idled so work the service posts gets to run.
        Robolectric.buildService(AzanService::class.java, i).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds the resource URI for a raw clip so it can be compared with what the player was given.
     */
    private fun raw(id: Int) = Uri.parse("android.resource://${app.packageName}/$id")

    @Test
    fun alarmPlaysChosenAdhanThenDuaAndArmsTheNextPrayer() {
        // Returns the armed prayer. It is non-null here because setUp enables every prayer.
        val next = runBlocking { Scheduler.scheduleNext(app) }!!
        val alarm = alarmsTo(AlarmReceiver::class.java).single()
        assertEquals(next.prayer, intentOf(alarm).getStringExtra("prayer"))

        shadowOf(am).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // Firing consumes the one-shot alarm, and the receiver arms nothing itself.
        assertTrue(alarmsTo(AlarmReceiver::class.java).isEmpty())
        runStartedService()
        idleUntil("the Adhan to play", 150) { played.isNotEmpty() }
        assertEquals(raw(R.raw.makkah), played[0].sourceUri)
        idleUntil("the dua", 150) { played.size == 2 }
        assertEquals(raw(R.raw.dua_after_adhan), played[1].sourceUri)
        // The service, not the receiver, re-arms the chain.
        idleUntil("the next alarm", 150) { alarmsTo(AlarmReceiver::class.java).isNotEmpty() }
        // The re-armed alarm must match what Scheduler computes from the current settings.
        val rearmed = runBlocking { Scheduler.nextPrayer(app, AppSettings.load(app)) }!!
        assertEquals(rearmed.prayer, intentOf(alarmsTo(AlarmReceiver::class.java).single()).getStringExtra("prayer"))
    }

    @Test
    fun everyPrayerOffLeavesNoAlarmArmed() {
        runBlocking { Scheduler.scheduleNext(app) }
        assertEquals(1, alarmsTo(AlarmReceiver::class.java).size)
        AppSettings.save(app, AppSettings.load(app).let { s -> s.copy(prayers = s.prayers.mapValues { it.value.copy(enabled = false) }) })
        // With nothing enabled, scheduleNext returns null and also removes the alarm armed just
        // before.
        assertNull(runBlocking { Scheduler.scheduleNext(app) })
        assertTrue(alarmsTo(AlarmReceiver::class.java).isEmpty())
    }

    @Test
    fun snoozedAlarmRingsAgainThroughSnoozeReceiver() {
        AzanService.setAlarmStyle(app, true)
        // Only Asr is switched to the wind_chimes chime. Every other prayer keeps the Adhan.
        AppSettings.save(app, AppSettings.load(app).let { s ->
            s.copy(prayers = s.prayers + ("Asr" to s.prayers.getValue("Asr").copy(sound = "chime", chime = "wind_chimes")))
        })
        AzanService.start(app, "Asr", false)
        runStartedService()
        idleUntil("the chime", 150) { played.isNotEmpty() }
        assertEquals(raw(R.raw.chime_wind_chimes), played[0].sourceUri)
        // `ringing` holds the name of the prayer that is sounding, and null when nothing is.
        assertEquals("Asr", AzanService.ringing.value)

        AzanService.snooze(app, 10)
        assertNull(AzanService.ringing.value)
        val snooze = alarmsTo(SnoozeReceiver::class.java).single()
        // Allows 540000 to 600000 ms. The lower bound leaves room for time that passes between
        // arming the alarm and this check.
        assertTrue(snooze.triggerAtMs - System.currentTimeMillis() in 9 * 60_000L..10 * 60_000L)
        shadowOf(am).fireAlarm(snooze)
        shadowOf(Looper.getMainLooper()).idle()
        runStartedService()
        assertEquals("Asr", AzanService.ringing.value)
        AzanService.stop(app)
        assertNull(AzanService.ringing.value)
    }

    @Test
    fun bootReArmsTheAdhan() {
        // An explicit broadcast to BootReceiver alone must be enough to arm a new alarm.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        idleUntil("the alarm after boot", 150) { alarmsTo(AlarmReceiver::class.java).isNotEmpty() }
    }

    @Test
    fun reminderActionsDoWhatTheySay() {
        val today = LocalDate.now()
        // Sends an explicit broadcast to ReminderReceiver with the prayer, today's ISO date and an
        // `end` time, which defaults to 0.
        fun send(action: String, prayer: String, end: Long = 0L) = app.sendBroadcast(Intent(action)
            .setClass(app, ReminderReceiver::class.java).putExtra("prayer", prayer).putExtra("day", today.toString()).putExtra("end", end))

        send("com.draverio.smartazan.REMINDER_PRAYED", "Asr")
        idleUntil("Asr ticked", 150) { Tracker.prayed(app, today, "Asr") }
        send("com.draverio.smartazan.REMINDER_PRAYED", "Asr")   // a second tap does not untick it
        // Gives any background work a second of looper time and half a second of real time, so a
        // late untick would have shown up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(500)
        assertTrue(Tracker.prayed(app, today, "Asr"))

        // The `end` is one hour ahead, so the snooze still falls inside the prayer window and arms
        // a new Isha reminder.
        send("com.draverio.smartazan.REMINDER_SNOOZE", "Isha", System.currentTimeMillis() + 60 * 60_000L)
        idleUntil("the snoozed reminder", 150) { alarmsTo(ReminderReceiver::class.java).any { intentOf(it).getStringExtra("prayer") == "Isha" } }

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        runBlocking { Reminders.preview(app, "remind") }
        // The preview posts exactly one notification, which silencing must then clear.
        assertEquals(1, shown.allNotifications.size)
        send("com.draverio.smartazan.REMINDER_SILENCE_TODAY", "Isha")
        idleUntil("reminders silenced", 150) { alarmsTo(ReminderReceiver::class.java).none { intentOf(it).getStringExtra("prayer") == "Isha" } }
        assertTrue(shown.allNotifications.isEmpty())
        // A reminder that still goes off today posts nothing.
        send("com.draverio.smartazan.REMINDER_REMIND", "Isha", System.currentTimeMillis() + 60 * 60_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(500)
        assertTrue(shown.allNotifications.isEmpty())
    }

    @Test
    fun speakerAddedByIpPlaysTheAdhanThenDua() = CastSpeaker.start().use { speaker ->
        val draft = mutableStateOf(AppSettings.load(app).copy(playOnCast = true, castVolume = 60))
        // The address starts as blank spaces, so the first Add click must leave the dialog open
        // and add no target.
        val (dialog, ip, message) = Triple(mutableStateOf(true), mutableStateOf("  "), mutableStateOf(""))
        runComposeUiTest {
            setContent { SettingsIpButton(rememberCoroutineScope(), draft, dialog, ip, message) }
            onNodeWithText("Add").performClick()
            assertTrue(dialog.value && draft.value.castTargets.isEmpty())
            ip.value = "127.0.0.1:${speaker.port}"
            onNodeWithText("Add").performClick()
            // Adding connects to the speaker on the loopback port, which can take a while, so the
            // wait is up to 10 seconds.
            waitUntil(timeoutMillis = 10_000) { draft.value.castTargets.isNotEmpty() }
        }
        assertEquals(CastTarget("Google speaker @ 127.0.0.1", "127.0.0.1", speaker.port), draft.value.castTargets.single())
        AppSettings.save(app, draft.value)
        runBlocking { Scheduler.scheduleNext(app) }
        shadowOf(am).fireAlarm(alarmsTo(AlarmReceiver::class.java).single())
        shadowOf(Looper.getMainLooper()).idle()
        runStartedService()
        idleUntil("the dua on the speaker", 150) { speaker.loaded.size == 2 }
        // The speaker is sent the catalog URLs, not local files: the Adhan first and then the dua.
        assertEquals(listOf(AzanCatalog.url("Makkah.mp3"), AzanCatalog.url("dua-after-adhan.mp3")), speaker.loaded)
        // A castVolume of 60 reaches the speaker as 0.6.
        assertEquals(0.6, speaker.volume, 0.001)
    }

    @Test
    fun customAdhanIsKeptWhenTheReplacementDoesNotPlay() {
        // Only files holding "audio" play.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            app.filesDir.listFiles()!!.firstOrNull { DataSource.toDataSource(app, Uri.fromFile(it)) == ds }
                ?.takeIf { it.readText() == "audio" }?.let { ShadowMediaPlayer.MediaInfo(1000, 0) }
        }
        // Writes a cache file whose content is the given text. That content decides whether the
        // provider above lets it play.
        fun picked(text: String) = Uri.fromFile(File(app.cacheDir, "$text.mp3").apply { writeText(text) })
        assertEquals("My Adhan", CustomAzan.import(app, picked("audio")))
        // The replacement cannot play, so import returns null. The next line checks that the
        // earlier file is still the active one.
        assertNull(CustomAzan.import(app, picked("noise")))
        assertEquals("audio", File(CustomAzan.active(app)!!.path!!).readText())
    }

    @Test
    fun testButtonPlaysTheDraftWithoutArmingAnything() {
        // Plays the PrayerSetting passed in (a gentle_tones chime) rather than the stored settings
        // for Dhuhr.
        AzanService.start(app, "Dhuhr", true, PrayerSetting(sound = "chime", chime = "gentle_tones"), false)
        runStartedService()
        idleUntil("the test chime", 150) { played.isNotEmpty() }
        assertEquals(raw(R.raw.chime_gentle_tones), played[0].sourceUri)
        // Waits a second of real time and then idles, so a late re-arm or a lingering ringing
        // state would show up below.
        Thread.sleep(1000); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
        assertFalse(AzanService.ringing.value != null)
    }
}
