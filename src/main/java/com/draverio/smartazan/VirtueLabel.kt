/*
 * Shows the virtue text of the Dhikr held in a shared MutableState as a centered navy caption on a
 * rounded gold background. Reading state.value during composition means assigning a new Dhikr
 * recomposes the label.
 */
package com.draverio.smartazan

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class VirtueLabel(private val state: MutableState<Dhikr>) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Padding before the background leaves a 20dp horizontal margin outside the rounded box,
        // while padding after it insets the text 8dp inside.
        Text(
            text = state.value.virtue,
            color = navy,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .background(color = goldSoft, shape = RoundedCornerShape(10.dp))
                .padding(8.dp)
        )
    }
}
