/*
 * Stands in for Wear Compose Material's MaterialTheme and Typography (androidx.wear.compose.material):
 * the text styles of the theme.
 */
package androidx.wear.compose.material

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class Typography internal constructor(val button: TextStyle)

object MaterialTheme {
    val typography = Typography(button = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold))
}
