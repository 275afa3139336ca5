/*
 * Holds the tutorial's visibility and starting topic in Compose state, so UI reading them
 * recomposes when they change. The "seen" flag lives in private "tutorial" preferences and is
 * written only by close. Until close runs, showIfFirstRun reopens the welcome tour on every call.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.app.Activity
import android.view.ViewGroup
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.launch

/**
 * First-run + on-demand tutorial. This object tracks whether the walkthrough
 * should be shown, and which [Topic] it should open on.
 */
object Tutorial {

    var visible by mutableStateOf(false)

    var topic by mutableStateOf(Topic.WELCOME)

    private const val PREFS = "tutorial"

    fun showIfFirstRun(ctx: Context) {
        if (ctx.getSharedPreferences(PREFS, 0).getBoolean("seen", false)) return
        topic = Topic.WELCOME
        visible = true
    }

    /**
     * Ignores the "seen" flag, so the tour can be reopened on demand at any topic.
     */
    fun show(t: Topic = Topic.WELCOME) {
        topic = t
        visible = true
    }

    fun close(ctx: Context) {
        // Hides the tour before recording it as seen, so the first-run check stays off afterwards.
        visible = false
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean("seen", true).apply()
    }

    enum class Topic(val label: String) {
        WELCOME("Full welcome tour"),
        WIDGET("Home-screen widget"),
        WATCH_APP("Galaxy Watch app"),
        WATCH_FACE("Watch face")
    }
}

/*
 * Runs a full-screen, paged walkthrough overlay whose visibility and content come from two pieces
 * of Compose state held in the Tutorial object. Any caller opens it with Tutorial.show and a
 * topic, and TutorialOverlay, placed in the composition, redraws as soon as that state changes.
 * The topic picks a fixed list of slides: WELCOME joins every group into one long tour, and the
 * other topics show only their own group. The overlay leaves itself through Tutorial.close, from
 * Skip, a dismiss, "Got it" or "Explore first". Only the final button of the WELCOME tour also
 * runs the caller's onSetUp callback.
 */
/**
 * Opening page, used only by the WELCOME tour.
 */
private val INTRO = Slide(
    AppIcons.star8, "As-salamu alaykum", "السَّلَامُ عَلَيْكُمْ",
    "Welcome to Deen360 – your daily deen, all in one place. Here's a quick tour of the " +
    "main features and how to set them up.",
    listOf(
        "Takes about a minute",
        "Open it again any time from Settings › Help – each part has its own tutorial there"))

/**
 * Five slides on the main app features, shown only as part of the WELCOME tour.
 */
private val CORE = listOf(
    Slide(
        AppIcons.pin, "Set your location", "مَوَاقِيتُ الصَّلَاة",
        "Prayer times are worked out for where you are.",
        listOf(
            "Home › “Use my location”, or type your city",
            "Settings (the ⚙ at the top right) › Location: calculation method",
            "Settings › Madhab: Hanafi, Shafi'i, Maliki, Hanbali or Ja'fari – sets your Asr " +
                "time and the rulings shown")),
    Slide(
        AppIcons.bell, "Choose your Adhan", "الأَذَان",
        "Nothing plays until you choose – you're in control.",
        listOf(
            "Settings › Adhan or alarm: turn on each prayer and pick an Adhan, a gentle chime " +
            "or a voice announcement (“It's Dhuhr time”)",
            "Alarms pop up like an alarm clock: Snooze, Dismiss or “I already prayed” (ticks " +
            "the prayer for you)",
            "Where it plays: your phone and/or Google Nest speakers on your home Wi-Fi – if " +
            "you're away, you'll get a note that the speakers didn't play")),
    Slide(
        AppIcons.check, "Track your prayers", "تَتَبُّع الصَّلَاة",
        "Tick each prayer, keep your streak and see your week.",
        listOf(
            "Tracker › Personal for your own progress – tap a past day to mark it on time or " +
            "made up (qada)",
            "Sign in (Settings › Account) to back up your history – it comes back after a " +
            "reinstall or on a new phone",
            "Tracker › Groups: create a group and share the invite link with family and friends")),
    Slide(
        AppIcons.kaaba, "Qibla", "القِبْلَة",
        "Tap Qibla in the bottom menu and turn until the Kaaba lines up.",
        listOf(
            "Lay the phone flat until the level's bubble is in the middle – a case thicker at " +
            "one end tilts it",
            "Keep away from magnets (magnetic cases, rings, car mounts) and metal; wave in a " +
            "figure-8 to calibrate",
            "Phones can differ by a few degrees – facing the direction of the Kaaba is what's " +
            "required")),
    Slide(
        AppIcons.grid, "Everything in one place", "المَزِيد",
        "The bottom menu has Home, Prayers, Qibla, Tracker and More.",
        listOf(
            "More: Quran, Hadith, Dua & Azkar, Tasbih, 99 Names, Hijri, Ramadan, Fasting, " +
            "Hajj, Zakat, Mosques, Salah guide and more",
            "Fasting › Today: suhur ends and iftar times, and log today's fast (make-up fasts " +
            "count down by themselves)",
            "Settings: the ⚙ at the top right of any page, or at the bottom of More")))

/**
 * Two widget slides, shared by the WELCOME tour and the WIDGET topic.
 */
private val WIDGET = listOf(
    Slide(
        AppIcons.widget, "Prayer times on your home screen", "الأَوْقَات",
        "The Today's prayers widget shows the weather and all five prayers without opening " +
        "the app.",
        listOf(
            "Settings › Lock screen & widgets › pin “Today's prayers”",
            "Or long-press your home screen › Widgets › Deen360 › Today's prayers",
            "Long-press it and drag the edges: small shows the next prayer, medium the full " +
            "day, large adds a 4-day forecast")),
    Slide(
        AppIcons.sun, "Reading the widget", "مَوَاقِيتُ الصَّلَاة",
        "Weather for your place on the left (blue by day, starry indigo at night), the " +
        "prayers inside the arch on the right.",
        listOf(
            "The prayer whose time you're in is on a gold band with its Arabic name – only " +
            "while its time lasts: Fajr until sunrise, Isha until Islamic midnight",
            "After Isha the list ends with tomorrow's Fajr and its countdown · past prayers fade",
            "Chance of rain shows under each day; after sunset you see tonight's low and " +
            "tomorrow's sunrise",
            "Weather comes from your saved prayer location, about once an hour")))

/**
 * A single slide that belongs to no topic of its own, so it only ever appears inside the WELCOME
 * tour.
 */
private val FLOATING = Slide(
    AppIcons.crescent, "The floating button", "زِرّ عَائِم",
    "A small Deen360 bubble that stays on screen over other apps.",
    listOf(
        "Turn it on from the switch on Home, or Settings › More features",
        "Tap it: open Deen360, Qibla, or silence your phone for 15 min, 30 min, 1 hour or " +
        "the rest of the day",
        "Drag it to any edge · tap again to close the menu",
        "Long-press the app icon for the same silence shortcuts"))

/**
 * Three watch-app slides, shared by the WELCOME tour and the WATCH_APP topic.
 */
private val WATCH_APP = listOf(
    Slide(
        AppIcons.watch, "Deen360 on your Galaxy Watch", "السَّاعَة",
        "The watch app shows the next prayer with a live countdown and lets you tick " +
        "prayers from your wrist.",
        listOf(
            "Works with Galaxy Watch4 and later, and other Wear OS 3+ watches",
            "From Google Play it installs on the watch by itself; during the beta, get it " +
            "from apps.example/products/deen360",
            "Keep the Deen360 phone app installed – the watch gets its times from your " +
            "phone")),
    Slide(
        AppIcons.refresh, "Keeping it in sync", "مُزَامَنَة",
        "Open Deen360 on your phone once after installing – it sends a week of prayer " +
        "times, your place and your ticks to the watch.",
        listOf(
            "It updates again whenever you open the app, change settings or tick a prayer",
            "Ticks made on the watch appear on the phone and in your groups",
            "Ticking a prayer after its time asks: on time, or made up (qada)")),
    Slide(
        AppIcons.compass, "On the watch", "عَلَى السَّاعَة",
        "Swipe through the app, add the tile, or put the countdown on any watch face.",
        listOf(
            "Next prayer with countdown (Jumu'ah on Fridays), sunrise and the Hijri date",
            "Today's prayers to tick · Qibla compass",
            "Tile: swipe left from your watch face › add the Deen360 tile",
            "Complication: long-press any watch face › Customise › choose Deen360 – Next " +
            "prayer")))

/**
 * Three watch-face slides, shared by the WELCOME tour and the WATCH_FACE topic.
 */
private val WATCH_FACE = listOf(
    Slide(
        AppIcons.clock, "The Deen360 watch face", "وَجْه السَّاعَة",
        "A ring of today's prayer windows around the time, at their real clock positions.",
        listOf(
            "Needs the Deen360 watch app too – it feeds the ring and countdown",
            "Long-press your watch face, swipe to Deen360 and tap it (or pick it in the " +
            "Galaxy Wearable app › Watch faces)",
            "Watch face needs Wear OS 5 or later (Galaxy Watch4 and newer with the latest " +
            "update)")),
    Slide(
        AppIcons.sun, "Reading the ring", "الحَلْقَة",
        "Day view (sunrise → Isha) shows Duha, Dhuhr, Asr and Maghrib. After Isha it " +
        "switches to the night view by itself.",
        listOf(
            "The window you're in is highlighted · a sun (by day) or moon (at night) marks " +
            "the time",
            "Night view: Isha, Fajr, Islamic midnight and the last third of the night",
            "Ramadan: Iftar time at Maghrib and Suhur ends at Fajr",
            "Centre: next prayer countdown · tap the time for alarms, the countdown for " +
            "Deen360")),
    Slide(
        AppIcons.gear, "Make it yours", "تَخْصِيص",
        "Long-press the face › Customise.",
        listOf(
            "Six backgrounds: Nebula, Crescent night, Starfield, Milky Way, Mosque skyline, " +
            "Star lattice",
            "Change the three small dials (steps, heart rate, battery by default)",
            "Always-on display keeps a dimmed ring and the time")))

/**
 * Closing page of the WELCOME tour. Its empty bullet list means no card is drawn, and being last
 * it shows the "Set up now" and "Explore first" buttons.
 */
private val READY = Slide(
    AppIcons.heart, "You're ready", "بِسْمِ ٱللَّٰهِ",
    "Set up your location and Adhan now, or explore first – you can change everything " +
    "later in Settings.", listOf())

/**
 * Builds the page list for a topic. WELCOME concatenates 1 + 5 + 2 + 1 + 3 + 3 + 1 = 16 slides,
 * while WIDGET gives 2 and each watch topic gives 3.
 */
internal fun slidesFor(topic: Tutorial.Topic) = when (topic) {
    Tutorial.Topic.WELCOME -> listOf(INTRO) + CORE + WIDGET + FLOATING + WATCH_APP +
        WATCH_FACE + READY
    Tutorial.Topic.WIDGET -> WIDGET
    Tutorial.Topic.WATCH_APP -> WATCH_APP
    Tutorial.Topic.WATCH_FACE -> WATCH_FACE
}

/**
 * Must stay in the composition, typically at the root of a screen, so that it can react when
 * Tutorial.visible becomes true. onSetUp is called only when a WELCOME tour is finished with its
 * main button.
 */
@Composable
fun TutorialOverlay(ctx: Context, onSetUp: () -> Unit) {
    // Returning before any remember call means nothing is kept while the overlay is hidden, so
    // each show starts again from the first slide.
    if (!Tutorial.visible) return
    // Keyed on the topic, so the concatenated list is built once per topic rather than on every
    // recomposition.
    val slides = remember(Tutorial.topic) { slidesFor(Tutorial.topic) }
    val welcome = Tutorial.topic == Tutorial.Topic.WELCOME
    // The page count is given as a lambda over slides.size, so the pager follows the list that is
    // current for this composition.
    val pager = rememberPagerState(pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    // True only on the final page. It hides Skip, changes the main button's action and label, and
    // adds "Explore first".
    val last = pager.currentPage == slides.lastIndex

    // Full-bleed dialog that draws behind the system bars; the real navigation-bar height is
    // read by hand and used as the bottom padding.
    Dialog(
        onDismissRequest = { Tutorial.close(ctx) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A Compose Dialog hosts its content in a view whose parent provides the dialog window.
        // The safe cast leaves this null when that is not the case, and the layout call below is
        // then skipped.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Runs after every successful composition and stretches the dialog window to the whole
        // screen, as the dialog properties alone do not size it.
        SideEffect {
            dialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val density = LocalDensity.current
        // Reads the navigation-bar height in pixels from the hosting activity's root insets. It
        // falls back to 0 when ctx is not an Activity or the insets are not yet available.
        val rootNavBottom = (ctx as? Activity)?.window?.decorView
            ?.let { ViewCompat.getRootWindowInsets(it)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom } ?: 0
        // Converts that pixel height to dp with the current density, e.g. 144 px at density 3.0
        // becomes 48 dp.
        val gestureBottom = with(density) { rootNavBottom.toDp() }
        // The navigation-bar inset as Compose sees it inside the dialog window. This may differ
        // from the activity's value, so both are kept.
        val composeNavBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The larger of the two insets wins, with 24 dp as a floor. For example, 42 px at density
        // 2.0 gives 21 dp, and with a Compose inset of 0 the result is 24 dp.
        val barBottom = maxOf(gestureBottom, composeNavBottom, 24.dp)

        // Because the window draws behind the system bars, this gradient fills the area under both
        // bars too.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(navy, navyDeep)))) {
            StarPattern(Modifier.fillMaxSize(), alpha = 0.08f, cell = 48f)

            // Only the content column is inset: the status bar at the top and barBottom at the
            // bottom. This keeps the buttons clear of the navigation bar while the background
            // stays edge to edge.
            Column(Modifier.fillMaxSize().statusBarsPadding().padding(bottom = barBottom)) {
                // header
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Deen", color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(start = 12.dp))
                    Text("360", color = gold, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.weight(1f))
                    // Skip closes without calling onSetUp and is hidden on the last page, where
                    // the bottom buttons take over.
                    if (!last) TextButton(onClick = { Tutorial.close(ctx) }) {
                        Text("Skip", color = Color.White.copy(alpha = 0.7f))
                    }
                }

                // weight(1f) gives the pager all the height left between the header and the dots
                // and buttons. Each page also scrolls vertically, so long bullet lists still fit
                // on short screens.
                HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                    val slide = slides[page]
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(horizontal = 28.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(16.dp))
                        Box(Modifier.size(104.dp).background(goldLight.copy(alpha = 0.18f), CircleShape),
                            contentAlignment = Alignment.Center) {
                            Icon(slide.icon, null, tint = gold, modifier = Modifier.size(54.dp))
                        }
                        Spacer(Modifier.height(18.dp))
                        Text(slide.arabic, color = goldLight, fontSize = 16.sp,
                            fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(4.dp))
                        Text(slide.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center, lineHeight = 30.sp)
                        Spacer(Modifier.height(10.dp))
                        Text(slide.body, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp,
                            textAlign = TextAlign.Center, lineHeight = 21.sp)
                        // Slides with no bullets, such as the closing slide, skip both the spacer
                        // and the card, so the body text ends the page.
                        if (slide.points.isNotEmpty()) {
                            Spacer(Modifier.height(18.dp))
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
                                    .border(1.5.dp, goldLight.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                slide.points.forEach { b ->
                                    Row(verticalAlignment = Alignment.Top) {
                                        Icon(AppIcons.check, null, tint = gold,
                                            modifier = Modifier.size(18.dp).padding(top = 2.dp))
                                        Spacer(Modifier.width(10.dp))
                                        Text(b, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp,
                                            lineHeight = 20.sp, modifier = Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }

                // progress dots
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top) {
                    // Draws one dot per slide, so a WELCOME tour shows 16 dots and a WIDGET tour
                    // shows 2.
                    slides.indices.forEach { i ->
                        val active = i == pager.currentPage
                        // The active dot animates from 8 dp to 22 dp wide and turns gold.
                        // RoundedCornerShape(50) is a percentage, which keeps every width a pill
                        // shape.
                        val w by animateDpAsState(if (active) 22.dp else 8.dp, label = "dot")
                        val c by animateColorAsState(
                            if (active) gold else Color.White.copy(alpha = 0.3f), label = "dotc")
                        Box(Modifier.padding(horizontal = 3.dp).height(8.dp).width(w)
                            .background(c, RoundedCornerShape(50)))
                    }
                }

                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 12.dp)) {
                    // On the last page it closes the overlay first and then, only for WELCOME,
                    // calls onSetUp. On any other page it launches a coroutine, because
                    // animateScrollToPage is a suspend function that cannot run directly in a
                    // click handler.
                    Button(
                        onClick = {
                            if (last) {
                                Tutorial.close(ctx)
                                if (welcome) onSetUp()
                            } else scope.launch {
                                // Stepping from currentPage means rapid taps each move one page
                                // from wherever the pager currently sits.
                                pager.animateScrollToPage(pager.currentPage + 1)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = navyDeep),
                    ) {
                        // The label follows the same cases as the click handler: "Next" before the
                        // end, "Set up now" on the last WELCOME page, and "Got it" on the last
                        // page of any other topic.
                        Text(
                            if (last) {
                                if (welcome) "Set up now  📍" else "Got it"
                            } else "Next",
                            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    // Appears only at the end of the WELCOME tour and closes without calling
                    // onSetUp, leaving set-up to the user.
                    if (last && welcome) TextButton(
                        onClick = { Tutorial.close(ctx) }, Modifier.fillMaxWidth()) {
                        Text("Explore first", color = Color.White.copy(alpha = 0.75f))
                    }
                }
            }
        }
    }
}
