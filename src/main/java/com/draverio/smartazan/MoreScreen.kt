/*
 * The More page: every feature as a tile, four to a row, with Settings as the last, full-width row.
 * FEATURES is also the grid at the bottom of Home.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The grid asks MoreScreenItem for entries by index, in list order, not by their numbers.
 */
internal val FEATURES = listOf(
    Feature(2, AppIcons.quran, "Quran"),
    Feature(12, AppIcons.hadith, "Hadith"),
    Feature(11, AppIcons.hands, "Dua & Azkar"),
    Feature(6, AppIcons.beads, "Tasbih"),
    Feature(17, AppIcons.star8, "99 Names"),
    Feature(14, AppIcons.calendar, "Hijri"),
    Feature(9, AppIcons.crescent, "Ramadan"),
    Feature(21, AppIcons.sunrise, "Fasting"),
    Feature(22, AppIcons.kaaba, "Hajj"),
    Feature(13, AppIcons.coins, "Zakat"),
    Feature(10, AppIcons.mosque, "Mosques"),
    Feature(8, AppIcons.book, "Salah guide"),
    Feature(5, AppIcons.heart, "Dhikr"),
    Feature(25, AppIcons.memorize, "My Quran"),
    Feature(24, AppIcons.pin, "My mosques"),
)

@Composable
fun MoreScreen(open: (Int) -> Unit) {
    // Four fixed columns; the header and the Settings item span the whole line, so Settings always
    // starts a row of its own.
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header takes a full row above the tiles, with no subtitle.
        item(span = { GridItemSpan(maxLineSpan) }) { PageHeader("More", "المزيد", null, AppIcons.grid) }
        // One cell per entry: fifteen entries fill three rows of four and a fourth row of three.
        items(FEATURES.size) { i -> MoreScreenItem(FEATURES, open, i) }
        item(span = { GridItemSpan(maxLineSpan) }) { MoreSettingsItem(open) }
    }
}
