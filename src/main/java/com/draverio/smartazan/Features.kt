/*
 * Holds the zakat category table, a helper that turns a JSONArray into a list of objects, a URL
 * opener and a Compose card for one dua entry. The card reads its JSON keys directly: "arabic" and
 * "translation" are required because getString throws when a key is absent, while "translit" and
 * "count" are optional.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fourth argument is "gold" or "silver" only for the two weight rows and null elsewhere; the
 * fifth is true only for "debts".
 */
private val ZAKAT_CATS = listOf(
    ZakatCat("cash", "Cash & bank", "Cash at home and in your accounts", null, false),
    ZakatCat("gold", "Gold", "Weight in grams", "gold", false),
    ZakatCat("silver", "Silver", "Weight in grams", "silver", false),
    ZakatCat("invest", "Investments", "Shares, funds, crypto – today's value", null, false),
    ZakatCat("business", "Business stock", "Sale value of goods for trade", null, false),
    ZakatCat("owed", "Owed to you", "Loans you expect to be repaid", null, false),
    ZakatCat("debts", "Debts due", "Bills and debts due now", null, true),
)

/**
 * Walks indices 0 until length(), so an empty array gives an empty list, and any element that is
 * not an object makes getJSONObject throw.
 */
private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun openUrl(ctx: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the activity; any exception, such
    // as no app handling the URL, is swallowed and nothing happens.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

@Composable
fun DuaItemCard(item: JSONObject, chapterTitle: String? = null) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
        RoundedCornerShape(18.dp), Color.White, border = BorderStroke(1.dp, line)) {
        Column(Modifier.padding(14.dp)) {
            // The chapter label is drawn only when a title is passed.
            if (chapterTitle != null) Text(chapterTitle, color = gold, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
            Row {
                RecitationButton(item)
                Text(item.getString("arabic"), color = navyDeep, fontSize = 21.sp,
                    lineHeight = 38.sp, textAlign = TextAlign.Right,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
            if (item.has("translit"))
                Text(item.getString("translit"), color = emerald, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            Text(item.getString("translation"), color = navy, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp))
            ItemReference(item)
            // optInt falls back to 1, so the badge shows only for counts of 2 or more; count 3
            // shows "Repeat 3×".
            val count = item.optInt("count", 1)
            if (count > 1) Text("Repeat $count×", color = navyDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).background(goldSoft, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 3.dp))
        }
    }
}
