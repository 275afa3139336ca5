/*
 * Shows a searchable list of supplication chapters read from a JSON document and, once a chapter
 * is picked, that chapter's items. DuaScreen keeps three pieces of remembered state: the loaded
 * JSON, the search text and the id of the open chapter. Tapping a row sets the id, and the back
 * chevron or system back clears it, which switches between the two branches of one scrolling
 * column. Chapters are parsed again from the JSON on every recomposition, so the list, the filter
 * and the detail view always follow the latest data.
 */
package com.draverio.smartazan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DuaScreen() {
    val ctx = LocalContext.current
    // Bundled copy first, then replaced by whatever DuaData.load returns.
    var data by remember { mutableStateOf(DuaData.bundled(ctx)) }
    // Keyed on Unit, the load runs once while the screen stays composed rather than on each
    // recomposition, and the assignment to data triggers a redraw with the new chapters.
    LaunchedEffect(Unit) { data = DuaData.load(ctx) }

    // The query lives outside the if/else, so text typed before opening a chapter is still there
    // when the list comes back.
    var query by remember { mutableStateOf("") }
    // Null means the list is shown; any other value is the id of the chapter being read.
    var openId by remember { mutableStateOf<Int?>(null) }

    val chapters = data.getJSONArray("chapters").objs()
    // If no chapter has openId, for example after the reload drops that id, open is null and the
    // list shows again; with duplicate ids the first match wins.
    val open = chapters.firstOrNull { it.getInt("id") == openId }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)
    ) {
        if (open == null) {
            PageHeader(
                "Dua", "حِصْنُ الْمُسْلِم",
                "Hisn al-Muslim – supplications for every occasion", AppIcons.Hands
            )

            // Search
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(50),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = gold,
                    unfocusedBorderColor = line
                )
            )

            // A query like "  Morning " becomes "morning", and a blank query skips filtering and
            // shows every chapter.
            val q = query.trim().lowercase()
            // A chapter matches when its title or any item's translation contains the query, so
            // every item read here needs a "translation" string, since getString throws if the key
            // is absent.
            val list = if (q.isEmpty()) chapters else chapters.filter { ch ->
                ch.getString("title").lowercase().contains(q) ||
                    ch.getJSONArray("items").objs().any { d ->
                        d.getString("translation").lowercase().contains(q)
                    }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, line)
            ) {
                Column {
                    list.forEachIndexed { idx, ch ->
                        if (idx > 0) {
                            // The one-pixel divider goes before every row except the first, giving
                            // separators only between rows.
                            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(line))
                        }
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { openId = ch.getInt("id") }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier.size(30.dp).background(goldSoft, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The badge is the row's position in the filtered list, not the
                                // chapter id, so numbers shift as the search narrows the list.
                                Text("${idx + 1}", color = navyDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(
                                    ch.getString("title"), color = navy, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(ch.getString("arabic"), color = gold, fontSize = 12.sp, maxLines = 1)
                            }
                            // The trailing number is how many items the chapter holds.
                            Text("${ch.getJSONArray("items").length()}", color = muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            // Credits are read with optString, so unlike title, arabic and items, this key may be
            // absent without throwing.
            Text(
                data.optString("credits"),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = muted, fontSize = 12.5.sp
            )
        } else {
            // Chapter view (system back returns to the list)
            BackHandler { openId = null }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chevron icon is rotated 90 degrees to serve as a back arrow, and tapping it
                // clears openId just as the BackHandler does.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable { openId = null },
                    contentAlignment = Alignment.Center
                ) { Icon(AppIcons.Chevron, "Back", Modifier.size(22.dp).rotate(90f), tint = navy) }
                Column(Modifier.weight(1f)) {
                    Text(open.getString("title"), color = navy, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(open.getString("arabic"), color = gold, fontSize = 14.sp)
                }
            }
            // Items are drawn by DuaItemCard in the order they appear in the chapter's JSON array.
            open.getJSONArray("items").objs().forEach { DuaItemCard(it) }
            Text(
                "Translation: Hisn al-Muslim (Fortress of the Muslim), hisnmuslim.com",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = muted, fontSize = 12.5.sp
            )
        }
    }
}
