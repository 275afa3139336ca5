/*
 * Renders the first tip from Tips.pending either as a one-row banner or as a full card, and
 * redraws whenever the Tips.version counter changes. Both layouts send their main action through
 * act(), which records the open and then either shows a tutorial for the tip's topic or calls open
 * with its page. The close and "Not now" controls call Tips.dismiss or Tips.snooze directly. The
 * caller supplies open, which receives the tip's page number.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the first pending tip as a card. [compact] renders a single-line
 * variant; otherwise a full card with its action, "Not now" and page dots.
 */
@Composable
fun TipCard(open: (Int) -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    val ctx = LocalContext.current
    // Reading intValue here ties this composable to the counter, and keying remember on it means
    // pending(ctx) runs again only when the counter changes, not on every recomposition.
    val v = Tips.version.intValue
    val tips = remember(v) { Tips.pending(ctx) }
    // When nothing is pending, the function returns before emitting any layout, so the card takes
    // up no space.
    val tip = tips.firstOrNull() ?: return

    // Opens the tip's walkthrough (and snoozes it) or jumps to its page,
    // then bumps the version so the card refreshes.
    fun act() {
        Tips.noteOpened(ctx, tip.id)
        // A topic takes precedence over a page: a tip with both shows the tutorial and never calls
        // open. A tip with neither only records the open and bumps the version.
        if (tip.topic != null) {
            Tutorial.show(tip.topic)
            // Only the tutorial branch snoozes the tip here; the page branch just navigates.
            Tips.snooze(ctx, tip)
        } else {
            tip.page?.let { open(it) }
        }
        Tips.version.intValue = Tips.version.intValue + 1
    }

    if (compact) {
        Row(
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFF7E6))
                .border(1.dp, goldLight, RoundedCornerShape(14.dp))
                .clickable { act() }
                .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(tip.emoji, fontSize = 20.sp)
            // The weight lets the text column fill the leftover width, so the arrow and close mark
            // stay at the end while a long title is cut to one line with an ellipsis.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    tip.title, color = navyDeep, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "Tip · ${tip.action}", color = Color(0xFF8C6C24),
                    fontSize = 12.sp, maxLines = 1
                )
            }
            Text(
                "›", Modifier.padding(horizontal = 6.dp),
                color = Color(0xFF8C6C24), fontSize = 22.sp
            )
            // In the compact banner the close mark snoozes the tip, whereas the full card's close
            // mark dismisses it. Its own clickable takes the tap, so the row's act() does not also
            // run.
            Text(
                "✕",
                Modifier
                    .clickable { Tips.snooze(ctx, tip) }
                    .padding(8.dp),
                color = Color(0xFF9AA3B2), fontSize = 16.sp
            )
        }
        // The return keeps the full card below from being drawn as well.
        return
    }

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFFFF7E6), Color(0xFFF3E8CC))))
            .border(1.dp, goldLight, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "💡  DID YOU KNOW", Modifier.weight(1f),
                color = Color(0xFF8C6C24), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp
            )
            // This close mark calls dismiss, while the "Not now" button further down calls snooze.
            Text(
                "✕",
                Modifier
                    .clickable { Tips.dismiss(ctx, tip) }
                    .padding(4.dp),
                color = Color(0xFF9AA3B2), fontSize = 18.sp
            )
        }
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
            Text(tip.emoji, Modifier.padding(top = 2.dp, end = 10.dp), fontSize = 26.sp)
            Column(Modifier.weight(1f)) {
                Text(tip.title, color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    tip.text, Modifier.padding(top = 2.dp),
                    color = Color(0xFF374151), fontSize = 14.sp, lineHeight = 20.sp
                )
            }
        }
        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the full card only this action pill runs act(); the rest of the card does not
            // respond to taps.
            Text(
                tip.action,
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(navyDeep)
                    .clickable { act() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
            )
            Text(
                "Not now",
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFFC9A24A), RoundedCornerShape(10.dp))
                    .clickable { Tips.snooze(ctx, tip) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color(0xFF8C6C24), fontSize = 14.sp
            )
            // The weighted spacer pushes the page dots to the right end of the button row.
            Spacer(Modifier.weight(1f))
            // Dots appear only when more than one tip is pending, so a single tip shows just the
            // two buttons.
            if (tips.size > 1) {
                // Page dots: the current tip is the wide one.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most five dots are drawn, so eight pending tips still show five. Index 0
                    // is always the displayed tip because the card shows tips.first, which keeps
                    // the wide dot in first place.
                    tips.take(5).forEachIndexed { i, _ ->
                        Box(
                            Modifier
                                .height(5.dp)
                                .width(if (i == 0) 14.dp else 5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(if (i == 0) 0xFFC9A24A else 0x88E3C27A))
                        )
                    }
                }
            }
        }
    }
}
