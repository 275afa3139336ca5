/*
 * Renders the location part of a settings screen in Compose: an address field with place search,
 * the list of matches, a current-location button and a calculation-method picker. Every edit
 * writes a copied AppSettings into settingsState, so the rest of the screen and any later save
 * read the same value. A search runs searchPlaces on the IO dispatcher inside the given scope,
 * then writes its results and note back. Choosing a place, either as a single match or by tapping
 * one, stores its name and coordinates and calls refreshTimes so todayState, nextState and
 * messageState follow the new location.
 */
package com.draverio.smartazan

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no long-lived state of its own: settings, times and message live in MutableState objects
 * owned by the caller, so changes made here appear wherever those are read.
 */
internal class SettingsLocationContent(
    private val settingsState: MutableState<AppSettings>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val todayState: MutableState<Map<String, ZonedDateTime>>,
    private val nextState: MutableState<Scheduler.Next?>,
    private val messageState: MutableState<String>
) {
    /**
     * Emits its elements as siblings with no container of its own, so the caller's layout decides
     * how they stack.
     */
    @Composable
    fun Content() {
        // Place search state, shared by the search key, the search icon and the matches below.
        val results = remember { mutableStateOf<List<Triple<String, Double, Double>>>(emptyList()) }
        val searching = remember { mutableStateOf(false) }
        val searchNote = remember { mutableStateOf("") }
        // Looks the typed address up off the main thread; a single match is taken at once.
        val searchNow = {
            val query = settingsState.value.address.trim()
            if (query.isNotBlank()) {
                // Clearing the old note and matches before launching keeps stale output hidden
                // while the search runs, and searching disables the search icon meanwhile.
                searching.value = true
                searchNote.value = ""
                results.value = emptyList()
                scope.launch {
                    // Each triple is used below as name, latitude and longitude, and the settings
                    // are read as they stand when the search starts.
                    val found = withContext(Dispatchers.IO) {
                        searchPlaces(context, query, settingsState.value)
                    }
                    // After withContext returns, these writes run back on the scope's dispatcher,
                    // and the failure note quotes the trimmed query captured earlier, not the
                    // field's current text.
                    results.value = found
                    searching.value = false
                    when {
                        found.isEmpty() -> searchNote.value =
                            "Couldn't find “$query”. Try the city and country, e.g. “Valley Stream, New York”."
                        // Example: a query with one hit fills in the address and both coordinates
                        // and recomputes times at once, while three hits leave the list showing
                        // under the note "Pick your place:".
                        found.size == 1 -> {
                            val p = found[0]
                            settingsState.value = settingsState.value
                                .copy(address = p.first, latitude = p.second, longitude = p.third)
                            results.value = emptyList()
                            searchNote.value = "✔ Found ${p.first}. Tap Save All Settings to keep it."
                            refreshTimes(scope, context, todayState, nextState, messageState, settingsState.value)
                        }
                        else -> searchNote.value = "Pick your place:"
                    }
                }
            }
        }

        // Any keystroke clears latitude and longitude, so a typed address stays unresolved until a
        // search or a tapped match sets coordinates again.
        OutlinedTextField(
            value = settingsState.value.address, onValueChange = {
                settingsState.value = settingsState.value
                    .copy(address = it, latitude = null, longitude = null)
                searchNote.value = ""
                results.value = emptyList()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Where do you live?") }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchNow() }),
            trailingIcon = {
                IconButton(onClick = { searchNow() }, enabled = !searching.value) {
                    Icon(Icons.Filled.Search, "Search address")
                }
            }
        )
        // After typing, latitude is null and the note is blank, so this hint appears until a
        // search starts or leaves a note.
        if (settingsState.value.address.isNotBlank() && settingsState.value.latitude == null && !searching.value && searchNote.value.isBlank()) {
            Text("Tap 🔍 to find this place", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
        if (searchNote.value.isNotBlank()) {
            // Notes starting with the check mark are green, a note with no matches (the failure
            // text) is orange, and the pick prompt shown above matches is navy.
            Text(searchNote.value,
                color = if (searchNote.value.startsWith("✔")) Color(0xFF059669)
                        else if (results.value.isEmpty()) orange else navy,
                fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp))
        }

        // Place matches — right under the address so the user chooses here.
        results.value.forEach { place ->
            Text("📍 ${place.first}", color = navyDeep, fontSize = 14.5.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                    .clip(RoundedCornerShape(10.dp)).background(cream)
                    .clickable {
                        // Same result as the single-match path: store the place, drop the list,
                        // confirm and recompute times.
                        settingsState.value = settingsState.value
                            .copy(address = place.first, latitude = place.second, longitude = place.third)
                        results.value = emptyList()
                        searchNote.value = "✔ ${place.first} selected. Tap Save All Settings to keep it."
                        refreshTimes(scope, context, todayState, nextState, messageState, settingsState.value)
                    }.padding(12.dp))
        }

        // Only requests coarse location permission; the outcome goes to the callback the launcher
        // was created with.
        OutlinedButton(
            onClick = { locationLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, modifier = Modifier.padding(top = 8.dp)
        ) { Text("📍 Use my current location instead") }

        // METHODS pairs a stored key with a shown label; an unknown stored key shows an empty
        // choice, and first throws unless the picker returns one of the labels it was given.
        Picker("Calculation method", METHODS.firstOrNull { it.first == settingsState.value.method }?.second ?: "", METHODS.map { it.second }) {
            settingsState.value = settingsState.value.copy(method = METHODS.first { m -> m.second == it }.first)
        }

    }
}
