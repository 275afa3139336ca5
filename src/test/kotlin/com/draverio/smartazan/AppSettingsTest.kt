package com.draverio.smartazan

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsComeBackFromLoad() {
        val s = AppSettings(
            address = "Leeds", latitude = 53.8, longitude = -1.55, method = 3, madhab = "hanafi",
            castTargets = listOf(CastTarget("Kitchen", "speaker.local", 8009)),
            prayers = AppSettings().prayers + ("Fajr" to PrayerSetting(enabled = false, azan = "makkah", offset = 5)),
        )
        AppSettings.save(ctx, s)
        assertEquals(s, AppSettings.load(ctx))
    }

    @Test
    fun malformedStoredSettingsFallBackToDefaults() {
        ctx.getSharedPreferences("smart_azan", 0).edit().putString("settings", "{\"address\":").apply()
        assertEquals(AppSettings(), AppSettings.load(ctx))
    }
}
