/*
 * Tests the paid tier and the cloud features. Give talks to the billing client, whose test double
 * is PlayStore: its `owned` list and `pays` flag decide what a purchase does. Paid holds the
 * unlock that gated features such as themes and prayer quiet mode consult. restart mimics a new
 * process, so tests can check what is read back from storage. up runs it before each test, and
 * down clears PlayStore's shared state afterwards. Cloud tests sign in with the code CloudRoutes
 * recorded for the address.
 */
package com.draverio.smartazan

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import java.time.Duration
import com.android.billingclient.api.PlayStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudRoutes
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class GiveTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new Activity, without setup, on each access.
     */
    private val activity: Activity get() = Robolectric.buildActivity(Activity::class.java).get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new process: no billing connection yet and nothing read from the stored unlock. */
    private fun restart() {
        // Clears Give's private `client` by reflection on the object instance, so the next
        // Give.connect has to open a new connection.
        Give::class.java.getDeclaredField("client").apply { isAccessible = true }.set(Give, null)
        Paid.member.value = false
    }

    /**
     * Sends a code and then verifies it with the last code recorded for that address. It fails at
     * once if no code was recorded.
     */
    private fun signIn(email: String) = runBlocking {
        Cloud.sendCode(email)
        Cloud.verifyCode(ctx, email, CloudRoutes.lastCode(email)!!)
    }

    private fun prayerQuietOn() {
        AppSettings.save(ctx, AppSettings(latitude = 51.5074, longitude = -0.1278))
        // commit writes synchronously, so Quiet.evaluate sees the flag.
        ctx.getSharedPreferences("quiet", Context.MODE_PRIVATE).edit().putBoolean("prayers", true).commit()
        runBlocking { Quiet.evaluate(ctx) }
    }

    /**
     * Null when no alarm is scheduled, which is how quiet mode is shown to have done nothing.
     */
    private val nextAlarm get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()

    @Before fun up() { StandIn.start(); restart() }

    @After fun down() { PlayStore.owned.clear(); PlayStore.pays = false }

    @Test fun unpaidKeepsNavyAndDoesNotSilence() {
        Give.connect(ctx); idle()
        // Products come back in this order: monthly, then yearly.
        assertEquals(listOf("monthly", "yearly"), Give.premium.value.map { it.id })
        // `pays` is false, so the purchase flow ends without an unlock, and `busy` must be reset
        // afterwards.
        Give.launch(activity, Give.premium.value.first()); idle()
        assertFalse(Give.busy.value)
        assertFalse(Paid.unlocked(ctx))
        AppTheme.set(ctx, "emerald")
        // Without the unlock the requested theme is not applied, and the palette stays navy.
        assertEquals("navy", AppTheme.palette.value.key)
        prayerQuietOn()
        assertNull(nextAlarm)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ctx.getSystemService(AudioManager::class.java)!!.ringerMode)
    }

    @Test fun premiumUnlocksSurvivesRestartAndEndsWithTheSubscription() {
        PlayStore.pays = true
        Give.connect(ctx); idle()
        val yearly = Give.premium.value.first { it.id == "yearly" }
        assertEquals(7, yearly.trialDays)
        Give.launch(activity, yearly); idle()
        assertTrue(Paid.member.value)
        // A completed purchase must also be acknowledged.
        assertTrue(PlayStore.owned.single().isAcknowledged)
        AppTheme.set(ctx, "emerald")
        assertEquals("emerald", AppTheme.palette.value.key)
        prayerQuietOn()
        assertNotNull(nextAlarm)

        restart()
        // Right after restart, before any billing connection, the unlock comes from storage and
        // also sets Paid.member.
        assertTrue(Paid.unlocked(ctx))
        assertTrue(Paid.member.value)
        Give.connect(ctx); idle()
        assertTrue(Paid.unlocked(ctx))

        PlayStore.owned.clear()
        restart()
        Give.connect(ctx); idle()
        // Once the store reports nothing owned, connecting revokes the stored unlock.
        assertFalse(Paid.unlocked(ctx))
        // Reloading the theme applies the revoked state and falls back to navy.
        AppTheme.load(ctx)
        assertEquals("navy", AppTheme.palette.value.key)
    }

    @Test fun emailSignInBackupAndRestoreBringTheTrackerBack() = runBlocking {
        val day = LocalDate.now().minusDays(3)
        AppSettings.save(ctx, AppSettings(latitude = 21.4225, longitude = 39.8262))
        Tracker.setMask(ctx, day, 0b10101)
        signIn("amina@mail.example")
        Cloud.syncLogs(ctx)
        // A successful sync records a backup time.
        assertTrue(Backup.lastBackup(ctx) > 0)

        // A new phone: nothing local, signed in again by a fresh code.
        Cloud.signOut(ctx)
        // Clears these three preference files to act as a fresh phone: tracker marks, settings and
        // backup metadata.
        listOf("tracker", "smart_azan", "backup_meta").forEach {
            ctx.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
        signIn("amina@mail.example")
        Cloud.syncLogs(ctx)
        // The mask and the coordinates both come back from the cloud copy after signing in again.
        assertEquals(0b10101, Tracker.mask(ctx, day))
        assertEquals(21.4225, AppSettings.load(ctx).latitude!!, 1e-9)

        // A backup blob never carries the paid unlock.
        Cloud.putData(ctx, JSONObject().put("paid", JSONObject().put("premium", JSONObject().put("t", "b").put("v", true))))
        // The paid entry is written straight to the cloud data before restoring, so the check
        // covers the restore path itself.
        Backup.restore(ctx)
        assertFalse(Paid.unlocked(ctx))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun inviteLinkJoinsTheGroup() = runComposeUiTest {
        signIn("owner@mail.example")
        // The group is created by a different account, so the guest below joins as a second
        // member.
        val group = runBlocking { Cloud.createGroup(ctx, "Family") }
        Cloud.signOut(ctx)

        signIn("guest@mail.example")
        // Marks the tutorial as seen before the shell is launched.
        ctx.getSharedPreferences("tutorial", 0).edit().putBoolean("seen", true).commit()
        // The link is lowercased, so the join must match the invite code regardless of case.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(Invite.link(group.getString("code")).lowercase()), ctx, MainActivity::class.java)
        val shell = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        setContent { shell.content!!() }
        waitUntil(timeoutMillis = 15_000) {
            // Each poll advances the main looper 50 ms, so work posted while the link is handled
            // keeps moving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            onAllNodesWithText("Code ${group.getString("code")}").fetchSemanticsNodes().isNotEmpty()
        }
        // The pending invite code is cleared once it has been used.
        assertNull(Invite.code)
        assertEquals(2, runBlocking { Cloud.board(ctx, group.getString("id")) }.getJSONArray("members").length())
    }
}
