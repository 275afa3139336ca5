/*
 * Stands in for Wear Compose Material's Text (androidx.wear.compose.material), built on Compose
 * foundation's BasicText. Without a colour it takes the content colour of its container (white, or a
 * chip's content colour).
 */
package androidx.wear.compose.material

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

internal val LocalContentColor = compositionLocalOf { Color.White }

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    style: TextStyle = TextStyle.Default
) {
    val c = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(text, modifier, style.merge(TextStyle(color = c, fontSize = fontSize, fontWeight = fontWeight,
        letterSpacing = letterSpacing, textAlign = textAlign ?: TextAlign.Unspecified)))
}
