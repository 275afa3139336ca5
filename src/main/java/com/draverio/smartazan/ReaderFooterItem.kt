/*
 * Draws the previous and next surah links and the credits for a lazy list item, treating s as the
 * current surah number it shares with the caller. A tap only rewrites s, and every composable that
 * reads s then recomposes to the new surah.
 */
package com.draverio.smartazan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Surah-reader list item: links to the previous and next surah of the chosen
 * book (hidden while searching), followed by the credits.
 */
internal class ReaderFooterItem(private val find: MutableState<Boolean>,
                          private val b: QuranData.Book,
                          private val s: MutableState<Int>) {
  @Composable
  fun LazyItemScope.Content() {
    if (!find.value) {
      Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {

        // Surah 1 has no predecessor, so an empty Spacer fills the left slot and SpaceBetween
        // keeps the next link at the right edge.
        if (s.value > 1) Text(
          "‹ ${b.surah(s.value - 1).name}",
          modifier = Modifier.clickable { s.value = s.value - 1 }.padding(8.dp),
          color = Sub, fontSize = 13.sp
        )
        else Spacer(Modifier)
        // The bound of 114 hides the link on the last surah; for example, s = 113 still shows the
        // name from b.surah(114).
        if (s.value < 114) Text(
          "${b.surah(s.value + 1).name} ›",
          modifier = Modifier.clickable { s.value = s.value + 1 }.padding(8.dp),
          color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
      }
    }
    // This call sits outside the if, so the credits show even while searching.
    Credits()
  }
}
