/*
 * Builds one fixed-height, tappable row of a wheel picker inside a lazy list. The caller supplies
 * the scroll state, the coroutine scope and the selected index. This row only starts scrolling and
 * hands its index and selection flag to row.
 */
package com.draverio.smartazan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One row slot of the wheel picker. Tapping it scrolls the list so that the
 * row becomes the selected one; the row content is told whether it is selected.
 */
internal class WheelItem(private val scope: CoroutineScope,
                         private val state: LazyListState,
                         private val row: @Composable (Int, Boolean) -> Unit,
                         private val selected: State<Int>) {
  @Composable
  fun LazyItemScope.Content(i: Int) {
    Box(
      Modifier
        .fillMaxWidth()
        .height(WheelRow)
        .clickable {
          // animateScrollToItem suspends, so it is launched in the caller's scope rather than run
          // in the click callback.
          scope.launch { state.animateScrollToItem(i) }
        },
      contentAlignment = Alignment.CenterStart
    ) {
      // Reading selected.value during composition makes this row recompose whenever the selected
      // index changes.
      row(i, i == selected.value)
    }
  }
}
