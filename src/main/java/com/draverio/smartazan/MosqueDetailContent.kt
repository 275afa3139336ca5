/*
 * Draws one mosque as a card, as an object that can be called like a composable lambda: a header
 * with the name, optional address, rating, open state and distance, then a sideways-scrolling row
 * of shortcuts. Everything shown is read from the given Mosque, and ctx is handed to open and
 * Quiet for each action. The saved flag is the card's only state.
 */
package com.draverio.smartazan

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of one mosque entry: details header and action shortcuts. */
internal class MosqueDetailContent(
    private val mosque: Mosque,
    private val ctx: Context
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(modifier = Modifier.padding(12.dp)) {
      // Header: icon, name, address, rating/open state; distance with a bearing arrow and compass direction.
      Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(40.dp).background(navyDeep, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
              Icon(AppIcons.mosque, null, modifier = Modifier.size(22.dp), tint = gold)
            }
        // Weight 1 gives the name column all leftover width, so the distance column on the right
        // keeps its natural width.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
          Text(
              mosque.name,
              fontSize = 15.sp,
              fontWeight = FontWeight.Bold,
              color = navy,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis)
          // A blank address is skipped so it leaves no empty line.
          if (mosque.address.isNotBlank()) {
            Text(
                mosque.address,
                fontSize = 13.sp,
                color = muted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis)
          }
          Row(
              modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null rating hides both the stars and the count. The format rounds to one
                // decimal, so 4.26 shows as 4.3, and it follows the device locale's decimal mark.
                if (mosque.rating != null) {
                  Text(
                      String.format("★ %.1f", mosque.rating),
                      fontSize = 12.sp,
                      color = Color(0xFFB7791F),
                      fontWeight = FontWeight.Bold)
                  Text(" (${mosque.ratings})  ", fontSize = 13.sp, color = muted)
                }
                // openNow is nullable, and unknown (null) shows nothing.
                when (mosque.openNow) {
                  true -> Text("Open now", fontSize = 12.sp, color = emerald, fontWeight = FontWeight.Bold)
                  false -> Text("Closed now", fontSize = 12.sp, color = orange, fontWeight = FontWeight.Bold)
                  else -> {}
                }
              }
        }
        Column(horizontalAlignment = Alignment.End) {
          Text(dist(mosque.km), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = navyDeep)
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Compose rotates clockwise in degrees, so a bearing of 90 turns the arrow a quarter
            // turn from its drawn direction.
            Icon(
                AppIcons.arrow,
                null,
                modifier = Modifier.size(14.dp).rotate(mosque.bearing.toFloat()),
                tint = gold)
            Text(" ${compass(mosque.bearing)}", fontSize = 12.5.sp, color = muted)
          }
        }
      }

      // Contact / location shortcuts (only when available), plus a save toggle.
      Row(
          modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallAction("Directions", true) {
              // The destination is the raw latitude and longitude, so the name does not affect
              // this link.
              open(ctx, "https://www.google.com/maps/dir/?api=1&destination=${mosque.lat},${mosque.lon}")
            }
            SmallAction("Google Maps", false) {
              // A stored mapsUri is used when present. Otherwise a search is built from the
              // URI-encoded name, an encoded space (%20), then the coordinates.
              open(
                  ctx,
                  mosque.mapsUri
                      ?: "https://www.google.com/maps/search/?api=1&query=${Uri.encode(
                          mosque.name)}%20${mosque.lat},${mosque.lon}")
            }
            if (mosque.phone != null) {
              // Only spaces are stripped, so "+1 555 0100" becomes "tel:+15550100". Dashes or
              // brackets stay.
              SmallAction("Call", false) { open(ctx, "tel:" + mosque.phone.replace(" ", "")) }
            }
            if (mosque.website != null) {
              SmallAction("Website", false) {
                val u = mosque.website
                open(ctx, if (u.startsWith("http")) u else "https://$u")
              }
            }
            // Keyed on the coordinates, so the flag is read again from Quiet when the card shows a
            // different location, but not when only the name changes.
            val saved =
                remember(mosque.lat, mosque.lon) { mutableStateOf(Quiet.isSaved(ctx, mosque.lat, mosque.lon)) }
            SmallAction(if (saved.value) "★ Saved" else "☆ Save", false) {
              // The store is toggled first, then the local flag is flipped without reading the
              // store again, so the two stay in step only if the toggle succeeds.
              Quiet.toggleSaved(ctx, mosque.name, mosque.lat, mosque.lon)
              saved.value = !saved.value
            }
          }
    }
  }
}
