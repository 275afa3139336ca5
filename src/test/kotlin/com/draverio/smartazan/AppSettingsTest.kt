/*
 * Checks that AppSettings.load returns a default AppSettings() when the JSON stored under
 * "settings" in the "smart_azan" preferences is cut short.
 */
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
    fun malformedStoredSettingsFallBackToDefaults() {
        ctx.getSharedPreferences("smart_azan", 0).edit().putString("settings", "{\"address\":").apply()
        assertEquals(AppSettings(), AppSettings.load(ctx))
    }
}
