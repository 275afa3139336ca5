/*
 * Stands in for Wear Compose's ScalingLazyColumn and its state and scopes
 * (androidx.wear.compose.foundation.lazy), built on Compose foundation's LazyColumn: items are
 * centred; with auto-centering, padding of about half the viewport lets the first and last items
 * reach the middle of the round screen. Items are not scaled at the edges.
 */
package androidx.wear.compose.foundation.lazy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ScalingLazyListState {
    internal val lazyListState = LazyListState()
}

@Composable
fun rememberScalingLazyListState(): ScalingLazyListState = remember { ScalingLazyListState() }

class AutoCenteringParams(val itemIndex: Int = 1)

interface ScalingLazyListItemScope

interface ScalingLazyListScope {
    fun item(key: Any? = null, content: @Composable ScalingLazyListItemScope.() -> Unit)
}

private object ItemScope : ScalingLazyListItemScope

private class ListScope(private val list: LazyListScope) : ScalingLazyListScope {
    override fun item(key: Any?, content: @Composable ScalingLazyListItemScope.() -> Unit) =
        list.item(key) { Column(horizontalAlignment = Alignment.CenterHorizontally) { ItemScope.content() } }
}

@Composable
fun ScalingLazyColumn(
    modifier: Modifier = Modifier,
    state: ScalingLazyListState = rememberScalingLazyListState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(4.dp, Alignment.Top),
    autoCentering: AutoCenteringParams? = AutoCenteringParams(),
    content: ScalingLazyListScope.() -> Unit
) {
    BoxWithConstraints(modifier) {
        val edge = if (autoCentering != null && constraints.hasBoundedHeight) (maxHeight / 2 - 26.dp).coerceAtLeast(0.dp) else 0.dp
        LazyColumn(Modifier.fillMaxSize(), state.lazyListState, PaddingValues(vertical = edge),
            verticalArrangement = verticalArrangement, horizontalAlignment = Alignment.CenterHorizontally) {
            ListScope(this).content()
        }
    }
}
