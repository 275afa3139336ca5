/*
 * Exercises three location features after StandIn.start(): Mosques.search and its fallbacks,
 * Qibla.bearing with QiblaScreen fed by a shadow rotation-vector sensor, and Travel.check.
 * Travel.check must leave the saved city alone until Give's billing connection reports a premium
 * purchase. Tests reach the system services through Robolectric shadows and billing through
 * PlayStore.owned. unpaid() empties PlayStore.owned after each test, so a purchase made in one
 * test is not seen by the next.
 */
package com.draverio.smartazan

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class MosquesQiblaTravelTest {
    /**
     * A getter, so each use fetches the application of the test now running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun server() { StandIn.start() }

    @After fun unpaid() { PlayStore.owned.clear() }

    @Test
    fun searchGivesMosquesWithinTheRadiusNearestFirstAndFallsBackAfter402() = runBlocking {
        // Radius 10 around central London. Exactly these three names are expected, each at most 10
        // km away.
        val r = Mosques.search(ctx, 51.5074, -0.1278, 10)
        assertEquals(setOf("London Central Mosque", "East London Mosque", "Brick Lane Mosque"), r.list.map { it.name }.toSet())
        assertTrue(r.list.all { it.km <= 10 })
        // Comparing with a copy sorted by km checks nearest-first order without fixing the
        // distances themselves.
        assertEquals(r.list.sortedBy { it.km }, r.list)
        // Fence searches are members-only at the backend (402); the open data still answers.
        val fences = Mosques.search(ctx, 53.8, -1.55, 5, forFences = true)
        assertEquals(listOf("Leeds Grand Mosque"), fences.list.map { it.name })
        // A mirror that answers with a page that is not JSON counts as no answer, at once.
        val started = System.currentTimeMillis()
        // JSONObject throws on the HTML, so the predicate fails by exception rather than by
        // returning false. Finishing in under 5 000 ms of the 10 000 passed in shows that such a
        // failure ends the wait instead of running it out.
        assertNull(Mosques.firstNonEmpty<String>(listOf(suspend { "<html>busy</html>" }), 10_000) { JSONObject(it).length() > 0 })
        assertTrue(System.currentTimeMillis() - started < 5_000)
    }

    @Test
    fun qiblaFromLondonAndTheCompassSaysFacingWhenPointedThere() = runComposeUiTest {
        // London lies north-west of Mecca, so the bearing comes out near 119°, which compassPoint
        // names SE.
        val bearing = Qibla.bearing(51.5074, -0.1278)
        assertEquals(119.0, bearing, 0.5)
        assertEquals("SE", Qibla.compassPoint(bearing))
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The rotation-vector sensor is registered on the shadow SensorManager before setContent,
        // so QiblaScreen can find it.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)
        setContent {
            CompositionLocalProvider(LocalContext provides ctx) {
                QiblaScreen(AppSettings(latitude = 51.5074, longitude = -0.1278))
            }
        }
        // Declination for London at sea level and the current time, from the platform's
        // geomagnetic model.
        val declination = android.hardware.GeomagneticField(51.5074f, -0.1278f, 0f, System.currentTimeMillis()).declination
        // Lying flat, turned so that the top of the phone points along the Qibla (magnetic = true - declination).
        val half = -Math.toRadians(bearing - declination) / 2
        // Each of the 60 identical readings is sent inside runOnIdle, so composition settles
        // between them. The fifth value, -1, is the heading accuracy, marked unknown.
        repeat(60) {
            runOnIdle {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat(), -1f)).build())
            }
        }
        onNodeWithText("✔ You are facing the Qibla").assertExists()
    }

    @Test
    fun travelSwitchesToTheNewCityOnlyWhenPaid() = runBlocking {
        // The saved home is London, and following is on. The last known GPS fix set below is at
        // 53.8, -1.55.
        val london = AppSettings(address = "London", latitude = 51.5074, longitude = -0.1278)
        AppSettings.save(ctx, london)
        Travel.setFollow(ctx, true)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.8; longitude = -1.55; time = 1 })

        // While unpaid, check must keep the London settings exactly and post no notice.
        Travel.check(ctx)
        assertEquals(london, AppSettings.load(ctx))
        assertNull(Travel.notice.value)

        PlayStore.owned += Purchase(listOf("premium"), "tok1")
        // A fresh billing connection, as on the next app start.
        Give::class.java.getDeclaredField("client").apply { isAccessible = true }.set(Give, null)
        Give.connect(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Paid.unlocked(ctx))
        // Once paid, the saved latitude moves to the GPS fix and Travel.notice holds a message for
        // the user.
        Travel.check(ctx)
        assertEquals(53.8, AppSettings.load(ctx).latitude!!, 1e-9)
        assertTrue(Travel.notice.value!!.startsWith("You're about 2"))
    }
}
