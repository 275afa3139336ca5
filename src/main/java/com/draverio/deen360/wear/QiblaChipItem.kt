/*
 * Shows a full-width Qibla chip that sets a caller-owned boolean MutableState to true when tapped.
 * Composables that read that state recompose when the chip changes it.
 */
package com.draverio.deen360.wear

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Text

internal class QiblaChipItem(private val qibla: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: ScalingLazyListItemScope) {
        // The click lambda is wrapped in remember, so the same instance is reused across
        // recompositions. The lambda only ever sets the flag to true and never clears it.
        Chip(
            // Opens the Qibla screen
            onClick = remember { { qibla.value = true } },
            label = { Text("Qibla") },
            secondaryLabel = { Text("Find direction") },
            colors = ChipDefaults.primaryChipColors(Gold, Navy),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
