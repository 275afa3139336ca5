/*
 * Supplies a tutorial button's text for a button's RowScope content, whose row scope goes unused.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class TutorialButtonLabel(private val last: Boolean, private val welcome: Boolean) {
        @Composable
        operator fun invoke(scope: RowScope) {
            // Every non-last page shows Next even when welcome is set. Only the last page chooses
            // between the two final labels.
            val label = when {
            !last -> "Next"
            welcome -> "Set up now"
            else -> "Done"
        }
        Text(
                text = label,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
    }
}
