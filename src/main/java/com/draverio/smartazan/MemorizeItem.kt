/*
 * Renders one verse as a memorization card with its reference, Arabic text and English
 * translation. With hide set, the Arabic is masked and the translation withheld until a tap flips
 * the caller-owned reveal state, which recomposes the card; tapping again masks it.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.MemorizeItem(book: QuranData.Book, s: Int, v: Int, hide: Boolean, reveal: MutableState<Boolean>) {
    // While hidden, only the first word stays visible; the rest become tatweel placeholders.
    val words = book.arabic(s, v).split(" ")
    // Masking needs both hide and an unrevealed state; splitting on single spaces keeps the word
    // count, so a three-word verse shows its first word plus two placeholders.
    val shown = if (hide && !reveal.value) words.mapIndexed { i, w -> if (i == 0) w else "\u0640\u0640\u0640" }.joinToString(" ") else words.joinToString(" ")
    // The card is clickable only when hide is true, so reveal never changes otherwise; the final
    // padding insets content inside the border.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).border(1.dp, Color(0xFFE5DCC8), RoundedCornerShape(16.dp)).clickable(enabled = hide) { reveal.value = !reveal.value }.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RefChip("$s:$v")
        Spacer(modifier = Modifier.height(6.dp))
        ArabicVerse(shown, v, 30f)
        // Uses the same condition that unmasks the Arabic, so the translation appears exactly when
        // the full verse does.
        if (!hide || reveal.value) Text(book.english(s, v), modifier = Modifier.padding(top = 6.dp), color = Color(0xFF374151), fontSize = 16.sp, lineHeight = 23.sp)
        if (hide) Text(text = if (reveal.value) "Tap to hide again" else "Recite it from memory, then tap to check", color = GoldText, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
    }
}
