/*
 * Builds the drawer's list of extra features as cards and shows a theme picker that one of those
 * cards can expand into. A tap on a card either assigns the item's page number to Nav.openPage or
 * toggles the shared MoreSections.open key, so at most one card is expanded at a time. An expanded
 * card renders the settings composable chosen by its key, and only the travel section gets the
 * saved settings and the onSaved callback passed into the panel. ThemeSettings keeps its own
 * selected key so that a tap highlights the new palette at once, and it also passes the key to
 * AppTheme.set.
 */
package com.draverio.smartazan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Drawer: "More features" panel ---

@Composable
fun MoreFeaturesPanel(saved: AppSettings, onSaved: (AppSettings) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 14.dp)) {
        // "page" entries open a full screen rather than expanding in place.
        val items = listOf(
            MoreItem("floating", AppIcons.phone, "Floating button", "A Deen360 bubble on screen: open the app or silence your phone for 15 min, 30 min, 1 hour or the rest of the day.", null),
            MoreItem("quiet", AppIcons.bellOff, "Auto-silence", "Vibrate or silence at mosques, Jumu'ah, prayer times and Taraweeh.", null),
            MoreItem("travel", AppIcons.pin, "Travel mode", "Prayer times follow you, saved cities, shortening reminders on journeys.", null),
            MoreItem("azan", AppIcons.speaker, "Your own Adhan", "Play your own Adhan recording on your phone.", null),
            MoreItem("themes", AppIcons.star8, "Themes", "Navy, Emerald, Maroon, Teal and Midnight colour themes.", null),
            MoreItem(null, AppIcons.steps, "Qada planner", "Count prayers to make up, set a daily plan, track it to zero.", 18),
            MoreItem(null, AppIcons.calendar, "Insights & export", "Monthly and yearly prayer history, PDF and spreadsheet export.", 19),
            MoreItem(null, AppIcons.books, "Learn", "Illustrated lessons read aloud: wudu, salah, Jumu'ah and more.", 20),
        )
        // Each card compares its own key with the open value read here to pick its chevron and to
        // decide whether to show its body.
        items.forEach { item ->
            val open = MoreSections.open.value
            Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, line)) {
                Column {
                    // Tapping the open card clears the value and collapses it, while tapping
                    // another card replaces the value. For example, with "travel" open, tapping
                    // Themes gives "themes", and tapping Themes again gives null.
                    Row(modifier = Modifier.fillMaxWidth().clickable {
                        if (item.page != null) Nav.openPage.value = item.page
                        else MoreSections.open.value = if (open == item.key) null else item.key
                    }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(goldSoft), contentAlignment = Alignment.Center) {
                            Icon(item.icon, null, modifier = Modifier.size(20.dp), tint = navyDeep)
                        }
                        // weight(1f) gives the text column all the leftover width, which pushes
                        // the chevron to the right edge of the row.
                        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(item.title, color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(item.text, color = muted, fontSize = 13.sp, lineHeight = 16.sp)
                        }
                        // Page items always show "›", and expandable items show "▴" when open and
                        // "▾" when closed.
                        Text(if (item.page != null) "›" else if (open == item.key) "▴" else "▾", color = navyDeep, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // Page items have a null key, so without the null check they would all match
                    // whenever nothing is open (null == null) and each would draw an empty padded
                    // body.
                    if (item.key != null && open == item.key) {
                        Column(modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                        // There is no else branch, so a key without a case here would expand into
                        // an empty padded column.
                        when (item.key) {
                            "travel" -> TravelSettings(saved, onSaved)
                            "azan" -> CustomAzanSettings()
                            "quiet" -> QuietSettings()
                            "floating" -> FloatingSettings()
                            "themes" -> ThemeSettings()
                        }
                        }
                    }
                }
            }
        }
        // Leaves space below the last card.
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun ThemeSettings() {
    val ctx = LocalContext.current
    // The current theme key is read once and remembered, then updated on every tap so the border
    // and check mark move without reading AppTheme again.
    var key by remember { mutableStateOf(AppTheme.key(ctx)) }
    AppTheme.PALETTES.forEach { p ->
        val sel = key == p.key
        // clip comes before border and clickable so that the ripple follows the rounded corners,
        // and the padding comes after clickable so that the whole row can be tapped. The selected
        // row gets a 2.dp border in the palette's own gold, and the other rows get a 1.dp border
        // in Line.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .border(if (sel) 2.dp else 1.dp, if (sel) p.gold else line, RoundedCornerShape(12.dp))
            .clickable { key = p.key; AppTheme.set(ctx, p.key) }.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Two circles preview the palette's navyDeep and gold colours.
            Box(modifier = Modifier.size(26.dp).clip(CircleShape).background(p.navyDeep))
            Box(modifier = Modifier.padding(start = 6.dp).size(26.dp).clip(CircleShape).background(p.gold))
            Text(p.name, modifier = Modifier.padding(start = 12.dp).weight(1f), color = navy, fontWeight = FontWeight.SemiBold)
            // Only the row whose key matches the remembered key shows the check mark.
            if (sel) Icon(AppIcons.check, null, modifier = Modifier.size(18.dp), tint = emerald)
        }
    }
}
