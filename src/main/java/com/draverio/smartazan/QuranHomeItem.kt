/*
 * Draws a single card for a lazy list that lets the user resume reading. The card shows the saved
 * place, or a start prompt when none is saved, with a progress bar for the current surah and a
 * Continue button. On Fridays it also shows an Al-Kahf shortcut. Both taps report a QView.Read
 * destination through the go callback and never navigate on their own.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate

internal class QuranHomeItem(
    private val place: QuranStore.Place?,
    private val today: LocalDate,
    private val go: (QView) -> Unit,
    private val book: QuranData.Book
) {
    /**
     * Because this is an extension on LazyItemScope, it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // With no saved place, both values fall back to 1. The title then shows the Al-Fatihah
        // prompt, while the progress bar and Continue still use 1 and 1.
        val s0 = place?.s ?: 1
        val v0 = place?.v ?: 1
        // This uses the passed-in date rather than reading the clock, so the chip depends only on
        // what the caller supplies.
        val friday = today.dayOfWeek == DayOfWeek.FRIDAY
        // Modifier order matters here. The first padding acts as an outer margin. The clip comes
        // before the background so the white fill gets rounded corners, and the last padding sits
        // inside the border.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFE2D8C2), RoundedCornerShape(14.dp))
                .padding(start = 12.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(AppIcons.quran, null, Modifier.size(22.dp), tint = Color(0xFFA8842F))
            // The weight(1f) makes this column take whatever width the icon and the button leave.
            // A long title wraps instead of pushing Continue off the card.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                Arrangement.Top,
                Alignment.Start
            ) {
                Text(
                    if (place == null) "Start reading · Al-Fatihah" else book.surah(s0).name + " · verse " + v0,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // For example, v0 = 5 in a surah with count 20 gives 0.25, so the gold bar
                    // fills a quarter of the track.
                    val fp = v0.toFloat() / book.surah(s0).count
                    // This is the grey track. The inner box fills the fraction fp of its width,
                    // starting from the left.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Rule),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(fp)
                                .height(3.dp)
                                .background(gold)
                        )
                    }
                    // The chip always opens QView.Read(18, 1, true), whatever place is saved.
                    if (friday) Text(
                        "Friday · Al-Kahf",
                        Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE8F3EC))
                            .clickable { go(QView.Read(18, 1, true)) }
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Color(0xFF1E6B45),
                        fontSize = 10.sp)
                }
            }
            // Clickable comes after clip and before the inner padding, so the whole rounded pill
            // responds to taps.
            Text(
                "Continue",
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(navyDeep)
                    .clickable { go(QView.Read(s0, v0, false)) }
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
        }
    }
}
