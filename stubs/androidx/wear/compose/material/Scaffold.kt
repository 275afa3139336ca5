/*
 * Stands in for Wear Compose Material's Scaffold, TimeText and PositionIndicator
 * (androidx.wear.compose.material), built on Compose foundation: the screen content with the clock at
 * the top and a scroll bar at the right edge.
 */
package androidx.wear.compose.material

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyListState
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    positionIndicator: (@Composable () -> Unit)? = null,
    timeText: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Box(modifier.fillMaxSize()) {
        content()
        if (timeText != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) { timeText() }
        positionIndicator?.invoke()
    }
}

@Composable
fun TimeText() {
    var now by remember { mutableStateOf(LocalTime.now()) }
    LaunchedEffect(Unit) {
        while (true) { delay(60_000L - System.currentTimeMillis() % 60_000L); now = LocalTime.now() }
    }
    // Always formats with the fixed 12-hour pattern h:mm, unlike Wear Compose's TimeText, which
    // follows the device's 12- or 24-hour setting.
    Text(now.format(DateTimeFormatter.ofPattern("h:mm")), Modifier.padding(top = 4.dp), fontSize = 12.sp)
}

/** Thumb length and place follow the visible share of the list's items. */
@Composable
fun PositionIndicator(scalingLazyListState: ScalingLazyListState, modifier: Modifier = Modifier, reverseDirection: Boolean = false) {
    val info = scalingLazyListState.lazyListState.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo
    if (total == 0 || visible.isEmpty() || visible.size >= total) return
    val share = visible.size.toFloat() / total
    val first = visible.first().index.toFloat() / total
    val start = if (reverseDirection) 1f - first - share else first
    Canvas(modifier.fillMaxSize()) {
        val x = size.width - 6.dp.toPx()
        val top = size.height * 0.3f; val span = size.height * 0.4f
        val stroke = 4.dp.toPx()
        drawLine(Color(0x4DFFFFFF), Offset(x, top), Offset(x, top + span), stroke, StrokeCap.Round)
        drawLine(Color.White, Offset(x, top + span * start), Offset(x, top + span * (start + share)), stroke, StrokeCap.Round)
    }
}
