/*
 * Draws a round play control for one item that reads the shared Recitation state to find which id
 * is playing or loading, and calls Recitation.toggle with the item's id on tap, leaving start and
 * stop to that object.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Round play button for one item. Shows nothing when the item has no usable "hisn" number. */
@Composable
fun RecitationButton(item: JSONObject, modifier: Modifier = Modifier) {
    // A missing or non-numeric "hisn" field falls back to 0, which the next check turns into no
    // button at all.
    val id = item.optInt("hisn", 0)
    // Id 153 is skipped exactly like non-positive ids.
    if (id <= 0 || id == 153) return
    val isHere = Recitation.playing.value == id
    val isLoading = Recitation.loading.value == id
    // The background turns gold while this id is loading or playing.
    Box(
        modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (isHere || isLoading) gold else navyDeep)
            .clickable { Recitation.toggle(id) },
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so an id marked both loading and playing shows the spinner.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp), color = navyDeep, strokeWidth = 2.dp
            )
            isHere -> Icon(AppIcons.stop, "Stop recitation", Modifier.size(18.dp), tint = navyDeep)
            else -> Icon(AppIcons.play, "Play recitation", Modifier.size(20.dp), tint = gold)
        }
    }
}
