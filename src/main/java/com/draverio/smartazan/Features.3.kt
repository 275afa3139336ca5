/*
 * Shows a searchable list of duas that the user can expand, built from a JSON payload, plus a
 * small numeric input field. DuaScreen loads the JSON once on the IO dispatcher through
 * Store.loadOrFetch. It flattens the "daily" and "sunnahDuas" arrays into Dua rows, filters them
 * by the search text on each recomposition, and lets only one card be expanded at a time.
 * CompactField removes unwanted characters before it reports text upward, so its caller holds the
 * value and passes it back in.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * id is the row's position in the combined list and is what the expanded-card state compares
 * against; type is "quran" for daily entries and the JSON category otherwise.
 */
private class Dua(val id: Int, val titleAr: String, val titleUr: String, val ar: String, val en: String, val ur: String, val type: String, val ref: String)

// === DUA ===
@Composable
fun DuaScreen() {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    /**
     * If loadOrFetch is null or returns null, data stays null and the list shows zero entries.
     */
    LaunchedEffect(Unit) { if (data == null) data = withContext(Dispatchers.IO) { Store.loadOrFetch?.invoke("https://api.example/content/daily?userId=0&deviceId=0") } }
    var query by remember { mutableStateOf("") }
    /**
     * Holds the id of the one expanded card; null means every card is collapsed.
     */
    var open by remember { mutableStateOf<Int?>(null) }
    /**
     * Rebuilt only when data changes. Daily entries come first, then sunnah ones, and each id is
     * a.size before the add, so ids run 0..n-1 in list order. Daily entries reuse the Arabic text
     * as their title, and ref becomes "surah:verse - title": surah 2, verse "255" and title "X"
     * give "2:255 - X". A missing surah reads as 0.
     */
    val all = remember(data) { val a = mutableListOf<Dua>(); data?.optJSONArray("daily")?.let { d -> for (i in 0 until d.length()) { val q = d.getJSONObject(i); a.add(Dua(a.size, q.optString("arabic"), "", q.optString("arabic"), q.optString("translation"), q.optString("urdu"), "quran", "${q.optInt("surah")}:${q.optString("verse")} - ${q.optString("title")}")) } }
      // Sunnah entries carry no Arabic body, so ar is empty and only the titles, translation and
      // Urdu text are searchable for them.
      data?.optJSONArray("sunnahDuas")?.let { s -> for (i in 0 until s.length()) { val c = s.getJSONObject(i); a.add(Dua(a.size, c.optString("title"), c.optString("titleUrdu"), "", c.optString("translation"), c.optString("urdu"), c.optString("category"), c.optString("reference"))) } }; a }
    /**
     * The fields are joined with no separator and compared lowercase, so a query can match across
     * the end of one field and the start of the next. A blank query keeps every row.
     */
    val shown = all.filter { q -> query.isBlank() || (q.titleAr + q.titleUr + q.ar + q.en + q.ref + q.ur).lowercase().contains(query.lowercase()) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header counts all loaded duas, not just the filtered ones.
        item { FeatHeader("Dua & Ajkar", "${all.size} Ajkar from Quran & hadees", "🤲") }
        item { BasicTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(navyDeep, 14.sp),
            decorationBox = { ins -> Row(Modifier.background(cream, RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Search, null, tint = muted); Spacer(Modifier.width(8.dp)); Box(Modifier.weight(1f)) { if (query.isEmpty()) Text("Search: morning, safar, tawbah, Ali...", color = muted, fontSize = 13.sp); ins() } } }) }
        // This message also appears while the data is still loading, because the list is empty
        // until then.
        if (shown.isEmpty()) item { Text("No dua found.", color = muted, modifier = Modifier.padding(top = 20.dp)); Text("Try another word.", color = muted) }
        items(shown) { d ->
            val isOpen = open == d.id
            // Tapping the open card closes it. Tapping any other card moves the single open id to
            // that card, so the previous one collapses.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(paper).border(1.dp, line, RoundedCornerShape(14.dp)).clickable { open = if (isOpen) null else d.id }) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Titles and references are right-aligned for right-to-left script.
                    Column(Modifier.weight(1f)) { Text(d.titleAr, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = navyDeep, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth()); Text(d.ref, fontSize = 11.sp, color = muted, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth()) }
                    Icon(if (isOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = muted, modifier = Modifier.size(20.dp))
                }
                if (isOpen) {
                    Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each block is skipped when its text is empty, so an entry without Urdu
                        // shows only the translation.
                        if (d.ur.isNotEmpty()) { Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cream).padding(12.dp)) { Text(d.ur, fontSize = 15.sp, color = navyDeep, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(), lineHeight = 24.sp) } }
                        if (d.en.isNotEmpty()) Text(d.en, fontSize = 12.sp, color = muted, lineHeight = 18.sp)
                    }
                }
            }
        }
        item { NoticeBox("dua", "Quran aur sahih hadees se jo dua mustanad (verified) thi, wohi yahan rakhi hain — har dua ka hawala shoro mein kholne par neeche diya gaya hai.") }
    }
}

// Decimal input that keeps only digits and dots, shown with a "0" hint and a suffix label.
@Composable
private fun CompactField(value: String, onChange: (String) -> Unit, suffix: String, modifier: Modifier) {
    // Typing "1a2.5" sends "12.5" to onChange. The field shows only what the caller passes back as
    // value.
    BasicTextField(
        value,
        { v -> onChange(v.filter { it.isDigit() || it == '.' }) },
        modifier,
        singleLine = true,
        textStyle = TextStyle(navyDeep, 16.sp, FontWeight.Bold, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        decorationBox = { inner ->
            Row(Modifier.background(cream, RoundedCornerShape(10.dp)).border(1.dp, line, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    // The "0" hint is drawn under the input only while value is empty.
                    if (value.isEmpty()) Text("0", color = muted, fontSize = 16.sp)
                    inner()
                }
                // The suffix sits outside the weighted box, so it stays pinned at the right edge
                // however long the number grows.
                Text(" $suffix", color = muted, fontSize = 13.sp)
            }
        })
}
