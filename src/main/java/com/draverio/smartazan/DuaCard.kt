/*
 * Renders one supplication as a Compose card from two JSON objects: a header with an icon, a fixed
 * label and the chapter title, then the Arabic text beside a recitation control, the translation
 * and a source line. All values are read from the JSON each time the card composes; nothing is
 * cached or stored.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class DuaCard(
    private val dua: JSONObject,
    private val chapter: JSONObject) {

    /**
     * Declared as operator invoke, so a built card is drawn by calling the instance, as in
     * DuaCard(dua, chapter)(); getString throws JSONException if a required key is absent.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier
            .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = AppIcons.quote, contentDescription = null, modifier = Modifier.size(28.dp),
                    tint = gold)
                Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = "Daily Dua", color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    // Long chapter titles are cut after two lines.
                    Text(text = chapter.getString("title"), color = muted, fontSize = 13.sp, maxLines = 2)
                }
            }
            Row(Modifier
                .padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The whole dua object is passed on, so the button reads its own fields.
                RecitationButton(dua)
                // weight(1f) gives the Arabic text all width left after the button; right
                // alignment suits the script.
                Text(
                    text = dua.getString("arabic"),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = navyDeep,
                    fontSize = 20.sp,
                    lineHeight = 36.sp,
                    textAlign = TextAlign.Right
                )
            }
            Text(text = dua.getString("translation"), modifier = Modifier.padding(top = 6.dp), color = navy, fontSize = 13.sp)
            // optInt yields 0 when "hisn" is missing, so the line then reads "#0" instead of
            // failing.
            Text(
                text = "Hisn al-Muslim #" + dua.optInt("hisn") + " · hisnmuslim.com",
                modifier = Modifier.padding(top = 6.dp),
                color = muted, fontSize = 12.5.sp
            )
        }
    }
}
