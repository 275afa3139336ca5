/*
 * Renders travel mode in two places: a banner that shows the current travel notice, and a settings
 * section for following the user's location, setting a home and managing saved cities.
 * TravelSettings sends each action to Travel with the context and then rereads storage instead of
 * keeping its own copies. Actions that switch the active location (check, useCity) run in a
 * coroutine and then call after(), which reloads AppSettings, passes it to onSaved and bumps tick.
 * Edits to home or the city list only bump tick, which makes the composition reread home and
 * cities.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Banner shown while travel mode has a notice; hidden otherwise.
@Composable
fun TravelBanner(modifier: Modifier = Modifier) {
    // A null notice returns before anything is emitted, so the banner takes up no space at all.
    val text = Travel.notice.value ?: return
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(GoldSoft)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.Pin, null, Modifier.size(18.dp), tint = NavyDeep)
            Text(
                "  Travelling \u2013 safe journey",
                color = NavyDeep,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Text(
            text,
            modifier = Modifier.padding(top = 4.dp),
            color = Navy,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}

@Composable
fun TravelSettings(saved: AppSettings, onSaved: (AppSettings) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is seeded once from Travel.follow when the composable enters composition; later changes
    // made elsewhere are not picked up here.
    var follow by remember { mutableStateOf(Travel.follow(ctx)) }
    var tick by remember { mutableIntStateOf(0) }
    var msg by remember { mutableStateOf("") }
    // Read so that bumping tick recomposes and reloads home and cities.
    tick

    // Hands the freshly stored settings back and refreshes the screen.
    fun after() {
        // Settings are reloaded from storage because the Travel calls before this write them
        // directly, and onSaved should get what was actually stored.
        onSaved(AppSettings.load(ctx))
        tick++
    }

    ToggleRow("\u2708\ufe0f Prayer times follow me", follow) {
        follow = it
        Travel.setFollow(ctx, it)
        // Only switching on runs an immediate check and reload; switching off just stores the
        // flag.
        if (it) {
            // The scope belongs to this composition, so leaving the screen mid-call cancels the
            // coroutine and after() may never run.
            scope.launch {
                Travel.check(ctx)
                after()
            }
        }
    }
    Text(
        "When you open the app more than 25 km from your saved location, prayer times, Adhan and reminders move to where you are.",
        color = Muted,
        fontSize = 13.sp
    )

    // This is reread on every composition, so the tick bump after setting home shows the new name
    // straight away.
    val home = Travel.home(ctx)
    Text(
        "Home: " + (home?.name ?: "not set"),
        modifier = Modifier.padding(top = 10.dp),
        color = Navy,
        fontWeight = FontWeight.SemiBold
    )
    Row(Modifier.padding(top = 4.dp)) {
        Text(
            "Set current location as home",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(GoldSoft)
                .clickable {
                    val s = AppSettings.load(ctx)
                    // With no stored coordinates the click does nothing and shows no message; a
                    // blank address falls back to the name "Home".
                    if (s.latitude != null && s.longitude != null) {
                        Travel.setHome(ctx, Travel.City(s.address.ifBlank { "Home" }, s.latitude, s.longitude))
                        tick++
                    }
                }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            color = NavyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // Go home uses the home read during this composition, the same one named in the label
        // above it.
        if (home != null) {
            Text(
                "Go home",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(GoldSoft)
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, home)
                            after()
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = NavyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text(
        "Saved cities",
        modifier = Modifier.padding(top = 12.dp),
        color = Navy,
        fontWeight = FontWeight.SemiBold
    )
    // The list is fetched again on each recomposition, so saving or removing a city shows up after
    // the following tick bump.
    for (c in Travel.cities(ctx)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the name does exactly what the Use button beside it does.
            Text(
                c.name,
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, c)
                            after()
                            // The message is set only after useCity and the reload finish, so it
                            // appears once the switch is done, and it stays until another city is
                            // used.
                            msg = "Prayer times now for " + c.name
                        }
                    }
                    .padding(vertical = 6.dp),
                color = Navy
            )
            Text(
                "Use",
                modifier = Modifier
                    .clickable {
                        scope.launch {
                            Travel.useCity(ctx, c)
                            after()
                            msg = "Prayer times now for " + c.name
                        }
                    }
                    .padding(6.dp),
                color = Emerald,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Remove",
                modifier = Modifier
                    .clickable {
                        // Removal runs at once without a coroutine and does not call onSaved; the
                        // tick bump alone redraws the list.
                        Travel.removeCity(ctx, c)
                        tick++
                    }
                    .padding(6.dp),
                color = Orange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text(
        "\uff0b Save the current location as a city",
        modifier = Modifier
            .padding(top = 6.dp)
            .clickable {
                val s = AppSettings.load(ctx)
                if (s.latitude != null && s.longitude != null) {
                    // An empty address is stored as "Saved place", so several unnamed places can
                    // end up with the same label.
                    Travel.saveCity(ctx, Travel.City(s.address.ifBlank { "Saved place" }, s.latitude, s.longitude))
                    tick++
                }
            }
            .padding(vertical = 6.dp),
        color = NavyDeep,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    // msg starts empty, so this line appears only after a city has been used from the list.
    if (msg.isNotBlank()) {
        Text(msg, color = Emerald, fontSize = 12.sp)
    }
}
