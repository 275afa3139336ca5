/*
 * Checks PrayerTimes against its calculation settings. The method changes Fajr but not Dhuhr, and
 * the madhab changes Asr. The Hijri fields must match java.time's HijrahDate, and unknown places
 * must fail. Scheduler.nextSync must pick the next enabled prayer, rolling over to tomorrow when
 * needed. Each test calls the suspend functions under runBlocking after StandIn.start(). Name
 * lookups through the device Geocoder reach EmptyGeocoder.
 */
package com.draverio.smartazan

import android.location.Geocoder
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrayerTimesTest.EmptyGeocoder::class])
class PrayerTimesTest {
    // The sandbox's device geocoder never answers a lookup by name (each ends in a 15 s time-out);
    // this one answers at once that it found nothing.
    @Implements(Geocoder::class)
    class EmptyGeocoder {
        /**
         * Replaces only the listener form of getFromLocationName, the one taking a bounding box.
         * The callback runs before the call returns, with an empty list.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, south: Double, west: Double, north: Double, east: Double,
            listener: Geocoder.GeocodeListener) = listener.onGeocode(emptyList())
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val london = AppSettings(latitude = 51.5074, longitude = -0.1278)

    @Before fun up() { StandIn.start() }

    /**
     * Requires exactly the six keys and strictly rising times. The map is passed as the failure
     * message, so all of it is printed when the order breaks.
     */
    private fun inOrder(t: Map<String, ZonedDateTime>) {
        assertEquals(setOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"), t.keys)
        val order = listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha").map { t.getValue(it) }
        assertTrue("$t", order.zipWithNext().all { (a, b) -> a.isBefore(b) })
    }

    @Test fun todayByPositionAndAddressFollowsMethodAndSchool() = runBlocking {
        // A steeper Fajr angle puts the sun farther below the horizon, so the 18° time must come
        // before the 15° one. Dhuhr depends only on solar noon, so it must match.
        val isna = PrayerTimes.today(ctx, london.copy(method = 2))       // Fajr 15°
        val karachi = PrayerTimes.today(ctx, london.copy(method = 1))    // Fajr 18°
        inOrder(isna); inOrder(karachi)
        assertTrue(karachi.getValue("Fajr").isBefore(isna.getValue("Fajr")))
        assertEquals(isna.getValue("Dhuhr"), karachi.getValue("Dhuhr"))

        // Hanafi Asr waits for a shadow twice an object's length instead of once. In Karachi that
        // must put it more than 30 minutes after the Shafi time.
        val shafi = PrayerTimes.today(ctx, AppSettings(address = "Karachi, Pakistan", method = 1, madhab = "shafi"))
        val hanafi = PrayerTimes.today(ctx, AppSettings(address = "Karachi, Pakistan", method = 1, madhab = "hanafi"))
        inOrder(shafi); inOrder(hanafi)
        assertTrue(hanafi.getValue("Asr").isAfter(shafi.getValue("Asr").plusMinutes(30)))

        // dayInfo's Hijri year, month and day must agree with java.time's HijrahDate for the same
        // day.
        val info = PrayerTimes.dayInfo(ctx, london, LocalDate.now())
        val h = HijrahDate.from(LocalDate.now())
        assertEquals(h.get(ChronoField.YEAR), info.hijriYear)
        assertEquals(h.get(ChronoField.MONTH_OF_YEAR), info.hijriMonth)
        assertEquals(h.get(ChronoField.DAY_OF_MONTH), info.hijriDay)
    }

    @Test fun unknownAddressFails() = runBlocking {
        // Nothing is found for "Atlantis". resolveAddress and today must throw, and geocode must
        // return null.
        assertTrue(runCatching { PrayerTimes.resolveAddress("Atlantis", 2, 0) }.isFailure)
        assertTrue(runCatching { PrayerTimes.today(ctx, AppSettings(address = "Atlantis")) }.isFailure)
        assertNull(PrayerTimes.geocode(ctx, "Atlantis"))
    }

    @Test fun nextSyncPicksNextEnabledPrayer() = runBlocking {
        val onlyIsha = london.copy(prayers = PRAYERS.associateWith { PrayerSetting(enabled = it == "Isha") })
        val now = ZonedDateTime.now()
        val today = PrayerTimes.forDay(ctx, onlyIsha, LocalDate.now()).getValue("Isha")
        // If today's Isha is more than 5 s away, it is the expected time; otherwise the test
        // expects tomorrow's Isha.
        val expected = if (today.isAfter(now.plusSeconds(5))) today
            else PrayerTimes.forDay(ctx, onlyIsha, LocalDate.now().plusDays(1)).getValue("Isha")
        val next = Scheduler.nextSync(ctx, onlyIsha)!!
        assertEquals("Isha", next.prayer)
        assertEquals(expected.toInstant(), next.at.toInstant())
        // With every prayer switched off, there is nothing to schedule and nextSync must return
        // null.
        assertNull(Scheduler.nextSync(ctx, london.copy(prayers = PRAYERS.associateWith { PrayerSetting(enabled = false) })))
    }
}
