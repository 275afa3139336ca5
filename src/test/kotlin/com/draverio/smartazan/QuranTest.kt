package com.draverio.smartazan

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource.toDataSource

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class QuranTest {
    private lateinit var app: Application
    private var last: MediaPlayer? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Each clip takes half a second to prepare and plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 500) }
        ShadowMediaPlayer.setCreateListener { p, _ -> last = p }
        installBook()
    }

    @After
    fun tearDown() = QuranAudio.stop()

    /**
     * The bundled text cannot load here (its asset keys are hidden), so the tests give QuranData a
     * book with the real surah lengths and placeholder text.
     */
    private fun installBook() {
        val counts = intArrayOf(7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110,
            98, 135, 112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85, 54, 53, 89,
            59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13, 14, 11, 11, 18, 12, 12, 30, 52, 52,
            44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42, 29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19,
            5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6)
        var off = 0
        val surahs = counts.mapIndexed { i, c ->
            QuranData.Surah(i + 1, "Surah ${i + 1}", "Meaning ${i + 1}", "", i != 1, c, off).also { off += c }
        }
        // A page every 10 verses, a juz every 208.
        fun starts(step: Int) = (0 until QuranData.TOTAL step step).map { g ->
            surahs.last { it.offset <= g }.let { it.n to g - it.offset + 1 }
        }
        val book = QuranData.Book(surahs, Array(QuranData.TOTAL) { "ar$it" }, Array(QuranData.TOTAL) { "en$it" },
            starts(208), starts(10), emptySet())
        QuranData::class.java.getDeclaredField("book").apply { isAccessible = true }.set(null, book)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun ComposeUiTest.openQuran(): ComponentActivity {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { QuranApp({}) }
        setContent { a.content!!() }
        return a
    }

    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(5200)

    @Test
    fun playingAVerseSetsThePlayerAndItsNotification() = runComposeUiTest {
        openQuran()
        onNodeWithText("Continue").performClick()
        onAllNodesWithContentDescription("Play from here").onFirst().performClick()
        assertEquals(QuranAudio.Now(QuranAudio.Mode.CONTINUE, 1, 1), QuranAudio.now.value)
        assertTrue(QuranAudio.loading.value)
        assertEquals(toDataSource("https://cdn.islamic.network/quran/audio/128/ar.alafasy/1.mp3"), shadowOf(last).dataSource)

        // The player asked for its foreground service; running it posts the notification.
        val start = shadowOf(app).nextStartedService
        assertEquals(QuranAudioService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(QuranAudioService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Surah 1 · verse 1", shown.extras.getString("android.title"))
        assertEquals("Loading… · Mishary Alafasy", shown.extras.getString("android.text"))

        // Prepared: playing, and the notification follows.
        idle(600)
        assertFalse(QuranAudio.loading.value)
        assertEquals("Mishary Alafasy", notification().extras.getString("android.text"))
        // The row now pauses; the notification says so.
        onAllNodesWithContentDescription("Pause").onFirst().performClick()
        assertTrue(QuranAudio.paused.value)
        assertEquals("Paused · Mishary Alafasy", notification().extras.getString("android.text"))
        QuranAudio.togglePause()
        // Continue mode moves on to the next verse when this one ends.
        idle(1100)
        assertEquals(QuranAudio.Now(QuranAudio.Mode.CONTINUE, 1, 2), QuranAudio.now.value)
        assertEquals(toDataSource("https://cdn.islamic.network/quran/audio/128/ar.alafasy/2.mp3"), shadowOf(last).dataSource)
        QuranAudio.stop()
        assertNull(notification())
    }

    @Test
    fun aPlaylistKeepsItsOrderThroughEditsAndPlaysInIt() {
        val a = Playlists.Item(112, 1, 2, false)
        val b = Playlists.Item(2, 255, 255, false)
        val c = Playlists.Item(113, 1, 1, false)
        val id = Playlists.create(app, "Night")
        listOf(a, b, c).forEach { Playlists.add(app, id, it) }
        MoveUpAction(app, Playlists.get(app, id)!!, 1)()
        assertEquals(listOf(b, a, c), Playlists.get(app, id)!!.items)
        MoveDownAction(app, Playlists.get(app, id)!!, 0)()
        MoveDownAction(app, Playlists.get(app, id)!!, 1)()
        assertEquals(listOf(a, c, b), Playlists.get(app, id)!!.items)
        RemoveItemAction(app, Playlists.get(app, id)!!, 1)()
        Playlists.add(app, id, c)
        val list = Playlists.get(app, id)!!
        assertEquals(listOf(a, b, c), list.items)

        PlayQueueAction(app, list, 0, mutableStateOf(false))()
        assertEquals("Night", QuranAudio.queueTitle.value)
        val heard = mutableListOf<String>()
        repeat(40) {
            QuranAudio.now.value?.let { n -> "${n.s}:${n.v}".let { if (heard.lastOrNull() != it) heard += it } }
            idle(200)
        }
        assertEquals(listOf("112:1", "112:2", "2:255", "113:1"), heard)
        assertNull(QuranAudio.now.value)
        assertNull(QuranAudio.queueTitle.value)
    }

    @Test
    fun aKhatmPlanGivesTodaysTarget() = runComposeUiTest {
        openQuran()
        onNodeWithText("Khatm plan").performClick()
        onNodeWithText("About 21 pages a day").assertExists()
        onNodeWithText("Start plan").performClick()
        // 30 days over 6236 verses: today's share ends at global verse 206, which is 2:200.
        onNodeWithText("Day 1 of 30").assertExists()
        onNodeWithText("Today: read up to Surah 2 2:200 · about 20 pages").assertExists()
        QuranStore.savePlace(app, 2, 210)
        val t = QuranStore.planToday(app, QuranStore.plan(app)!!)
        assertEquals(206, t.target)
        assertEquals(216, t.reached)
    }

    @Test
    fun aFavouriteToggles() = runComposeUiTest {
        openQuran()
        val (s, v) = Verse.refForToday().split(":").map { it.toInt() }
        onNodeWithContentDescription("Save to favorites").performClick()
        assertTrue(QuranStore.isFav(app, s, v))
        onNodeWithText("Favorites").performClick()
        onNodeWithText("Surah $s $s:$v").assertExists()
        onNodeWithContentDescription("Remove from favorites").performClick()
        assertFalse(QuranStore.isFav(app, s, v))
        onNodeWithText("Tap the heart on a verse to save it here.").assertExists()
    }
}
