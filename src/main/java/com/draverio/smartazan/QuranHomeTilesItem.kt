/*
 * Draws the Quran home screen's navigation grid inside a lazy list item, and each tile hands its
 * destination `QView` to `go` when tapped. The tile list is rebuilt on every composition, split
 * into rows of four, and each tile in a row takes an equal share of the width. `place` supplies
 * the starting chapter and verse for the reading and memorizing tiles. When `place` is null, or
 * one of its fields is null, that value falls back to 1.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Quran home — a compact icon grid, four tiles per row.
internal class QuranHomeTilesItem(
    private val place: QuranStore.Place?,
    private val go: (QView) -> Unit,
) {
    /**
     * As an `operator fun invoke`, an instance is called like a composable function, for example
     * `QuranHomeTilesItem(place, go)(this)` inside a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Holds one tile: its text, the icon tinted `fg` on a box filled with `bg`, and the view
        // passed to `go` on click.
        data class HomeTile(
            val label: String, val icon: ImageVector,
            val fg: Color, val bg: Color, val to: QView,
        )

        // List order sets grid position, left to right and then top to bottom. For example, with a
        // null `place` the first tile opens `QView.Read(1, 1, true)`, and with `s = 2, v = 255` it
        // opens `QView.Read(2, 255, true)`.
        val tiles = listOf(
            HomeTile("Find a verse", AppIcons.search, Color(0xFF2F5BB7), Color(0xFFEAF0FB),
                QView.Read(place?.s ?: 1, place?.v ?: 1, true)),
            HomeTile("Favorites", AppIcons.heart, Color(0xFFC0392B), Color(0xFFFDECEC), QView.Favorites),
            HomeTile("Well-known", AppIcons.star8, Color(0xFF8C6D24), Color(0xFFF3E8CC), QView.Collection("known")),
            HomeTile("Duas", AppIcons.hands, Color(0xFF3B82C4), Color(0xFFE4EEF9), QView.Collection("duas")),
            HomeTile("Sunnah readings", AppIcons.crescent, Color(0xFF1E6B45), Color(0xFFE8F3EC), QView.Collection("sunnah")),
            HomeTile("Listen", AppIcons.headphones, Color(0xFF0E7490), Color(0xFFE6F4F7), QView.Listen),
            HomeTile("Khatm plan", AppIcons.target, Color(0xFFC2620A), Color(0xFFFFF1E0), QView.Khatm),
            HomeTile("Memorize", AppIcons.memorize, Color(0xFF475569), Color(0xFFF1F5F9),
                QView.Memorize(place?.s ?: 1, place?.v ?: 1)),
        )
        // The horizontal padding here adds to the tiles' own spacing, so the grid sits 8dp in from
        // the list item's edges.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            /**
             * Eight tiles make two full rows. If the count is not a multiple of four, the last row
             * is shorter, and because every tile has weight 1f, those tiles stretch. For example,
             * nine tiles would leave one tile spanning the whole third row.
             */
            tiles.chunked(4).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Modifier order matters here. Clipping before `clickable` keeps the press
                    // ripple inside the rounded corners, and padding after it keeps the 4dp margin
                    // inside the touch area.
                    row.forEach { t ->
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { go(t.to) }
                                .padding(vertical = 4.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Colored icon box.
                            Box(
                                Modifier.size(44.dp)
                                    .clip(RoundedCornerShape(13.dp))
                                    .background(t.bg),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The content description is null because the label text below
                                // names the tile.
                                Icon(
                                    t.icon, contentDescription = null,
                                    modifier = Modifier.size(22.dp), tint = t.fg,
                                )
                            }
                            // Two-line label region so every
                            // tile centers on the same baseline.
                            Text(
                                t.label,
                                color = Ink, fontSize = 12.sp,
                                lineHeight = 14.sp, maxLines = 2,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 4.dp).height(30.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
