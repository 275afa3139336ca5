/*
 * Full-width gold chip that calls qada when tapped. It offers the answer that the prayer was
 * missed, and its label says the qada is logged on the phone.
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
private fun LateTickQadaChip(qada: () -> Unit) {
    // Both colours are overridden here, so the label is drawn in Navy over Gold instead of the
    // primary default content colour.
    Chip(
        label = { Text("No, log as qada (on phone)", style = MaterialTheme.typography.button) },
        onClick = qada, modifier = Modifier.fillMaxWidth(),
        colors = ChipDefaults.primaryChipColors(backgroundColor = Gold, contentColor = Navy)
    )
}
