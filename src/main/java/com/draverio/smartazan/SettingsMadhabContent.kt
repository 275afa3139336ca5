/*
 * Shows the madhab choice as a row of chips that scrolls sideways, with explanatory text above and
 * below it. Each chip is bound to the shared AppSettings state, and tapping a chip writes a copied
 * AppSettings back into that state. The text tells the user to tap Save, so the change stays in
 * this state until then.
 */
package com.draverio.smartazan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsMadhabContent(
    madhabs: List<Pair<String, String>>,
    state: MutableState<AppSettings>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Sets your Asr time, the Salah Guide and the rulings shown for fasting and Hajj",
            color = muted,
            fontSize = 13.sp
        )
        // Horizontal scrolling lets any number of chips sit on one line, so they are never wrapped
        // and never cut off at the edge.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is a stored key and a label for display; only the key is compared with the
            // settings and written back to them.
            madhabs.forEach { (k, label) ->
                val selected = state.value.madhab == k
                // For example, with method 0, choosing "hanafi" sets method 2, while with method 5
                // it keeps 5. Choosing "jafari" always sets 0.
                FilterChip(
                    selected = selected,
                    onClick = {
                        // Jafari forces method 0; other madhabs replace method 0 with method 2
                        state.value = state.value.copy(
                            madhab = k,
                            method = if (k == "jafari") 0 else if (state.value.method == 0) 2 else state.value.method
                        )
                    },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = navyDeep, selectedLabelColor = gold)
                )
            }
        }
        Text(
            "Asr: Hanafi uses the later time (shadow twice an object's length); Shafi'i, Maliki and Hanbali use the earlier time.",
            modifier = Modifier.padding(top = 6.dp),
            color = muted,
            fontSize = 12.5.sp
        )
        Text("Tap Save below to apply.", color = muted, fontSize = 12.5.sp)
    }
}
