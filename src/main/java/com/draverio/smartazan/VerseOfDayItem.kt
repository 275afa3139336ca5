/*
 * Draws a tappable card in a lazy list for one verse, given as a pair of numbers that are passed
 * together to the navigation callback, the favourites store, the share helper and the Arabic and
 * English text lookups from the book. Favourite state is read from QuranStore on each
 * recomposition and toggled in place.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

// Verse of the day card: tapping opens the verse; has favorite and share buttons.
@Composable
internal fun LazyItemScope.VerseOfDayItem(
    votd: Pair<Int, Int>,
    go: (QView) -> Unit,
    book: QuranData.Book,
    ctx: Context,
) {
    // The first number is always passed before the second, so a pair (2, 255) shows "2:255" and
    // calls go(QView.Read(2, 255, true)).
    val vs = votd.first; val vv = votd.second
    // Outer padding comes before the clip so the margin stays outside the rounded gradient.
    // Clickable comes before the inner padding, so the whole card, padding included, responds to
    // taps.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        navyDeep,
                        Color(0xFF1F3466)
                    )
                )
            )
            .clickable { go(QView.Read(vs, vv, true)) }.padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                AppIcons.star8,
                null,
                Modifier.size(13.dp),
                gold
            )
            // weight(1f) takes the row's remaining width, which pushes the two icons to the right
            // edge.
            Text(
                "  Verse of the day · $vs:$vv",
                color = gold,
                fontSize = 12.5.sp,
                modifier = Modifier.weight(1f)
            )
            // Read so the favorite state recomposes when favorites change.
            QuranStore.favVersion.intValue
            val fav = QuranStore.isFav(ctx, vs, vv)
            // The heart turns pink when the verse is a favourite. Tapping it toggles the store,
            // and the favVersion read above then redraws this icon.
            SmallIcon(
                AppIcons.heart,
                "Save to favorites",
                if (fav) Color(
                    0xFFF08A8A
                ) else gold,
                Color.White.copy(0.10f)
            ) { QuranStore.toggleFav(ctx, vs, vv) }
            SmallIcon(
                AppIcons.share,
                "Share",
                gold,
                Color.White.copy(0.10f)
            ) { share(ctx, book, vs, vv) }
        }
        // Right-to-left direction with right alignment; verses longer than three lines end in an
        // ellipsis, and the full text is reached by tapping the card.
        Text(
            book.arabic(vs, vv),
            color = Color.White,
            fontSize = 20.sp,
            fontFamily = QuranFont,
            lineHeight = 36.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                textDirection = TextDirection.Rtl,
                textAlign = TextAlign.Right
            ),
            modifier = Modifier.fillMaxWidth()
        )
        // The translation has the same three-line cap but keeps the default alignment.
        Text(
            book.english(vs, vv),
            color = Color.White,
            fontSize = 14.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}
