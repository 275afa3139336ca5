/*
 * Draws one collapsible section: a header row, then a body that animates in and out. The caller
 * owns openState, and tapping the header flips it. Every open/closed choice below reads that one
 * flag, so they stay in step: the header tint, the summary line, the chevron label and the body's
 * visibility. The chevron's angle comes from the separate turn state, which this function only
 * reads and never derives from openState.
 */
package com.draverio.smartazan

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clickable header row that toggles the section, followed by the animated [content].
 */
@Composable
fun SectionBody(
    openState: MutableState<Boolean>,
    icon: ImageVector?,
    title: String,
    summary: String?,
    turn: State<Float>,
    content: @Composable () -> Unit,
) {
    // Header and body stack vertically, so expanding the body pushes whatever follows the section
    // downward instead of overlaying it.
    Column {
        // The background and clickable come before padding, so the tint and the tap target both
        // cover the whole row, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Soft gold wash when open.
                .background(if (openState.value) goldSoft else Color.White)
                .clickable { openState.value = !openState.value }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(navyDeep, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null icon falls back to the crescent. The null content description leaves the
                // icon decorative, and the title text carries the label.
                Icon(icon ?: AppIcons.crescent, null, Modifier.size(17.dp), tint = gold)
            }
            // weight(1f) gives this column all the width left after the 30dp badge and the 22dp
            // chevron, so long titles and summaries ellipsize instead of pushing the chevron off
            // the row.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    title,
                    color = navy,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When collapsed, the summary line for this section.
                if (summary != null && !openState.value) {
                    Text(
                        summary,
                        color = muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The description names the action a tap will perform, "Collapse" when open. The angle
            // is whatever turn holds at this recomposition.
            Icon(
                AppIcons.chevron,
                if (openState.value) "Collapse" else "Expand",
                Modifier.size(22.dp).rotate(turn.value),
                tint = navy,
            )
        }
        // Enter runs 260ms for both the expand and the fade. On exit the fade takes 150ms against
        // a 200ms shrink, so the content vanishes before its height finishes collapsing.
        AnimatedVisibility(
            visible = openState.value,
            enter = expandVertically(animationSpec = tween(260)) + fadeIn(animationSpec = tween(260)),
            exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(150)),
        ) { content() }
    }
}
