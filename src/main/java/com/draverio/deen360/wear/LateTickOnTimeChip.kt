/*
 * Full-width green chip that calls onTime when tapped. It offers the answer that the late prayer
 * was made on time.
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
private fun LateTickOnTimeChip(onTime: () -> Unit) {
    // Only the background is overridden with the package-level Green, so the label keeps the
    // primary chip's default content colour.
    Chip(
        label = { Text("Yes, on time", style = MaterialTheme.typography.button) },
        onClick = onTime, modifier = Modifier.fillMaxWidth(),
        colors = ChipDefaults.primaryChipColors(backgroundColor = Green)
    )
}
