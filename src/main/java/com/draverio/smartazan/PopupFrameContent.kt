/*
 * Draws a popup's content as one composable. The class stores the header texts, an optional
 * subtitle, an icon and a body lambda, and it implements the composable function type. That lets
 * an instance be passed wherever a composable lambda is expected. Calling it lays out one
 * scrolling column: a full-width header band on popBrush with a faint StarPattern behind it, then
 * the body below.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The popup content: a header (icon + eyebrow + title + subtitle) on the popup brush
 *  above the popup's body. */
private class PopupFrameContent(
    private val eyebrow: String,
    private val title: String,
    private val subtitle: String?,
    private val icon: ImageVector,
    private val body: @Composable () -> Unit,
) : @Composable () -> Unit {
    /**
     * This runs during composition each time the instance is called. The invoke operator is what
     * lets the object stand in for the lambda type it extends.
     */
    @Composable
    override fun invoke() {
        // Header and body scroll together, so a tall body pushes the header off screen instead of
        // leaving it pinned.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier.fillMaxWidth().background(popBrush),
                contentAlignment = Alignment.TopStart
            ) {
                // matchParentSize takes its size from the measured text column, so the pattern
                // fills the header's height without ever enlarging it.
                StarPattern(Modifier.matchParentSize(), alpha = 0.10f, cell = 40f)
                Column(
                    Modifier.fillMaxWidth()
                        .padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 54 dp ring around a 26 dp icon leaves 14 dp of tinted space on each
                    // side.
                    Box(
                        Modifier.size(54.dp).clip(CircleShape)
                            .background(gold.copy(alpha = 0.16f))
                            .border(1.5.dp, gold, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { Icon(icon, null, Modifier.size(26.dp), tint = gold) }
                    // The eyebrow is uppercased here, so callers may pass it in any case.
                    Text(
                        eyebrow.uppercase(), color = gold, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                    Text(
                        title, color = Color.White, fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                        lineHeight = 27.sp, modifier = Modifier.padding(top = 4.dp)
                    )
                    // Only a null subtitle removes this line and its 6 dp top padding.
                    if (subtitle != null) {
                        Text(
                            subtitle, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp,
                            textAlign = TextAlign.Center, lineHeight = 20.sp,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                    }
                }
            }
            // The body gets 18 dp padding on every side and sits below the brush, on the popup's
            // own background.
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) { body() }
        }
    }
}
