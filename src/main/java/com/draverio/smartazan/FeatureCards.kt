/*
 * Builds the home-screen strip of feature cards from saved settings and feature state, then shows
 * them in a horizontal list that snaps card by card, with page dots underneath. Each card's
 * summary text is worked out once, inside remember, by reading settings, the prayer tracker,
 * silence options, fasting entries, the Quran reading place and the Qibla bearing. The list's
 * scroll state feeds a derived page index, which drives the dot row. Tapping a card, or the
 * trailing More tile, passes that card's screen number to open.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** The home-screen cards: one per app feature. Each opens its screen on tap. */
@Composable
fun FeatureCards(ramadan: String, open: (Int) -> Unit, modifier: Modifier = Modifier) {
    // One swipeable card: its texts, icon, gradient colours and the screen it opens.
    class Card(
        val title: String,
        val text: String,
        val action: String,
        val icon: ImageVector,
        val color: Color,
        val dark: Color,
        val screen: Int
    )

    val ctx = LocalContext.current
    // Only ramadan is a key here, so everything read inside is read again only when ramadan
    // changes or this composable re-enters composition, not on every recomposition.
    val cards = remember(ramadan) {
        val s = AppSettings.load(ctx)
        val today = java.time.LocalDate.now()
        // Counts the PRAYERS entries the tracker marks as prayed for today's date; the card text
        // pairs this with a fixed "of 5".
        val prayedToday = PRAYERS.count { Tracker.prayed(ctx, today, it) }
        val streak = Tracker.streak(ctx)
        // Counts prayers whose enabled flag is set; for example, two enabled gives "Adhan on for 2
        // prayers".
        val adhanOn = s.prayers.values.count { it.enabled }

        val silenceOpts = Quiet.options(ctx)
        // Only saved mosques with on set count towards the "On at N mosques" text.
        val mosqueCount = Quiet.saved(ctx).count { it.on }

        // Any exception while loading fasting entries yields 0, so the Fasting card then drops the
        // make-up phrase instead of failing the whole strip.
        val owed = runCatching { Fasting.entries(ctx).sumOf { it.days - it.done } }.getOrDefault(0)

        val place = QuranStore.place(ctx)
        // The !! calls rely on hasLocation being true only when both latitude and longitude are
        // set; without a location the Qibla card shows its generic text.
        val bearing = if (s.hasLocation) Qibla.bearing(s.latitude!!, s.longitude!!) else null

        // The list order is the swipe order, and it also fixes which dot lights for each card.
        buildList {
            add(
                Card("Prayer tracker",
                    "$prayedToday of 5 prayed today" + if (streak > 0) " · $streak-day streak" else "",
                    "Open tracker", AppIcons.check, Color(0xFF12895F), Color(0xFF0B5A3E), 3))

            // The branches are checked in order, so an active silence always wins. Example: mosque
            // and prayer options on with one saved mosque on gives "On at 1 mosque and at prayer
            // times".
            add(
                Card("Auto-silence",
                    if (Quiet.active(ctx)) "Silenced now · ${Quiet.silenced(ctx)?.heading ?: ""}"
                    else if (silenceOpts.mosque && mosqueCount > 0)
                        "On at $mosqueCount mosque${if (mosqueCount == 1) "" else "s"}" +
                            if (silenceOpts.prayers) " and at prayer times" else ""
                    else if (silenceOpts.mosque) "On at mosques nearby"
                    else if (silenceOpts.prayers) "On at prayer times"
                    else "Phone goes quiet at the mosque and at prayer times",
                    if (silenceOpts.anyOn) "My mosques" else "Turn it on",
                    AppIcons.mosque, Color(0xFF2E7D6B), Color(0xFF184E44), 24))

            // When castTargets is non-empty the suffix reads "phone + speakers", otherwise "this
            // phone".
            add(
                Card("Adhan & reminders",
                    if (adhanOn == 0) "No Adhan set yet – choose one for each prayer"
                    else "Adhan on for $adhanOn prayer${if (adhanOn == 1) "" else "s"}" +
                        if (s.castTargets.isNotEmpty()) " · phone + speakers" else " · this phone",
                    "Change Adhan", AppIcons.speaker, Color(0xFF2B4A8C), Color(0xFF0B1630), 4))

            // If no Quran data is cached or the surah lookup gives null, the text falls back to
            // "Continue reading · verse N", keeping the verse from place.v.
            add(
                Card("Quran",
                    if (place != null)
                        "Continue ${QuranData.cached()?.surah(place.s)?.name ?: "reading"} · verse ${place.v}"
                    else "Read and listen · works offline",
                    if (place != null) "Continue reading" else "Open the Quran",
                    AppIcons.quran, Color(0xFF0E7C93), Color(0xFF09505F), 2))

            // ifBlank supplies the default text when the joined parts have no visible characters,
            // as when ramadan is blank and owed is 0.
            add(
                Card("Fasting & Ramadan",
                    listOfNotNull(ramadan.ifBlank { null }, if (owed > 0) "$owed make-up fast${if (owed == 1) "" else "s"} left" else null)
                        .joinToString(" · ").ifBlank { "Suhur and iftar times, make-up fasts" },
                    "Open Fasting", AppIcons.crescent, Color(0xFF4757C4), Color(0xFF29337F), 21))

            // The bearing is rounded for display, e.g. 292.6 becomes "293°", followed by
            // Qibla.compassPoint of the unrounded value.
            add(
                Card("Qibla",
                    if (bearing != null) "${bearing.roundToInt()}° ${Qibla.compassPoint(bearing)} from where you are"
                    else "Find the direction of the Kaaba",
                    "Find the Qibla", AppIcons.kaaba, Color(0xFFC0913A), Color(0xFF7E5E1C), 7))
        }
    }

    val listState = rememberLazyListState()
    // derivedStateOf makes readers of page recompose only when the first visible index changes,
    // not on every scrolled pixel.
    val page by remember { derivedStateOf { listState.firstVisibleItemIndex } }

    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth(1f)
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "YOUR DEEN360",
                Modifier.weight(1f),
                color = GoldText,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                letterSpacing = 0.8.sp
            )
            Text("swipe ›", color = Color(0xFF9AA3B2), fontSize = 12.sp)
        }

        // Snap to a card position rather than gliding a few pixels, so each flick
        // lands on a whole card instead of stopping mid-way between two.
        val snap = rememberSnapFlingBehavior(listState, SnapPosition.Start)
        // The same listState drives both the snapping and the page index, so the dots follow
        // whichever item snapping leaves at the start.
        LazyRow(
            state = listState,
            flingBehavior = snap,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items have no key, so they are identified by position in cards.
            items(cards) { c ->
                Column(
                    Modifier
                        .width(260.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Brush.verticalGradient(listOf(c.color, c.dark)))
                        .clickable { open(c.screen) }
                        .padding(16.dp)
                ) {
                    Icon(c.icon, null, tint = Color.White)
                    Text(c.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(c.text, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    Text(c.action, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }
            // The trailing More tile is not in cards; it always opens the More page (23).
            item {
                Box(
                    Modifier
                        .width(120.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(gold.copy(alpha = 0.15f))
                        .clickable { open(23) }
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("More", color = gold, fontWeight = FontWeight.Bold)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The count is cards.size + 1 so the More tile gets a dot too; the dot whose index
            // equals page is drawn wider (16 dp instead of 6 dp) and at full colour.
            repeat(cards.size + 1) { idx ->
                Box(
                    Modifier
                        .padding(horizontal = 2.5.dp)
                        .width(if (idx == page) 16.dp else 6.dp)
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(if (idx == page) gold else gold.copy(alpha = 0.35f))
                )
            }
        }
    }
}
