/*
 * Draws the heading that opens a surah inside a lazy list item: a gold-bordered Arabic title, a
 * summary line and, for most surahs, the basmala. The surah number comes from the shared state,
 * not from the surah object, so the juz lookup and the basmala test follow whatever number the
 * caller holds there.
 */
package com.draverio.smartazan

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ReaderSurahItem(private val surah: QuranData.Surah, private val book: QuranData.Book, private val state: MutableState<Int>) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.border(1.5.dp, gold, RoundedCornerShape(10.dp))
                    .padding(horizontal = 22.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The prefix is removed and then added back, so the word appears once whether or
                // not the stored name already starts with it.
                Text("سورة ${surah.arabic.removePrefix("سورة").trim()}", color = navyDeep, fontSize = 22.sp, fontFamily = QuranFont)
            }
            // The juz is looked up for verse 1 of the current surah, which gives the juz where the
            // surah begins.
            Text("${surah.meaning} · ${if (surah.meccan) "Meccan" else "Medinan"} · ${surah.count} verses · Juz ${book.juzOf(state.value, 1)}",
                color = Sub, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            // Surah 1 and surah 9 are not preceded by the basmala
            if (state.value != 1 && state.value != 9) Text(
                book.arabicRaw(1, 1),
                color = navyDeep,
                fontSize = 21.sp,
                fontFamily = QuranFont, modifier = Modifier.padding(top = 8.dp)
            )
        }
    }

}
