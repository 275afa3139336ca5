/*
 * Renders the centred white question asking whether the named item, whose time has ended, was
 * prayed on time. The name is placed before a possessive "'s".
 */
package com.draverio.deen360.wear

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

@Composable
private fun LateTickNameText(name: String) {
    // When the text wraps, the 10dp horizontal padding keeps it away from the edges.
    Text(
        "$name's time has ended. Was it prayed on time?",
        color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.padding(horizontal = 10.dp)
    )
}
