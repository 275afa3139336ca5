/*
 * Small pieces shared by the Quran views: the reader's colours, the round icon button, the
 * reference pill, the Arabic verse line, the credits line and verse sharing.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Rule = Color(0xFFEDE6D6)
val Sub = Color(0xFF6B7280)
val Playing = Color(0xFFFFF6E0)
val Chip = Color(0xFFF3E8CC)

/** A small round icon button. */
@Composable
fun SmallIcon(icon: ImageVector, contentDescription: String, tint: Color = Color(0xFF7C8594),
              bg: Color = Color(0xFFF1ECE1), onClick: () -> Unit) {
    Box(Modifier.padding(start = 4.dp).size(32.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(17.dp), tint = tint)
    }
}

/** The "s:v" pill. */
@Composable
fun RefChip(ref: String) {
    Text(ref, Modifier.clip(RoundedCornerShape(8.dp)).background(Chip).padding(horizontal = 8.dp, vertical = 2.dp),
        color = GoldText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** Right-to-left verse text in QuranFont, ending with the ayah-end sign and its number. */
@Composable
fun ArabicVerse(text: String, n: Int, size: Float) {
    Text("$text \u06DD${QuranData.arabicNumber(n)}", Modifier.fillMaxWidth().padding(top = 6.dp), color = Ink,
        fontSize = size.sp, fontFamily = QuranFont, lineHeight = (size * 1.9f).sp,
        style = TextStyle(textDirection = TextDirection.Rtl, textAlign = TextAlign.Right))
}

@Composable
fun Credits() {
    Text(QuranData.CREDIT, Modifier.fillMaxWidth().padding(16.dp), color = Sub, fontSize = 11.sp, textAlign = TextAlign.Center)
}

/** Shares a verse: Arabic, English and its reference, through the system chooser. */
fun share(ctx: Context, book: QuranData.Book, s: Int, v: Int) {
    val text = "${book.arabic(s, v)}\n\n${book.english(s, v)}\n\n${book.surah(s).name} $s:$v"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    runCatching { ctx.startActivity(Intent.createChooser(send, "Share verse").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
