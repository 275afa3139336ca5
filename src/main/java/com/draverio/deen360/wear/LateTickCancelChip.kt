/*
 * Full-width chip that calls cancel when tapped. It defers the late-prayer question, and its label
 * says the prompt returns later on the phone.
 */
package com.draverio.deen360.wear

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

@Composable
private fun LateTickCancelChip(cancel: () -> Unit) {
    // secondaryChipColors is used with no overrides, which sets this chip apart from the Green and
    // Gold answer chips.
    Chip(
        label = { Text("Not now (prompt again later, on phone)", style = MaterialTheme.typography.button) },
        onClick = cancel, modifier = Modifier.fillMaxWidth(),
        colors = ChipDefaults.secondaryChipColors()
    )
}
