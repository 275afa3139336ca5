/*
 * Advances a pager by one page with animation, suspending until the scroll finishes.
 */
package com.draverio.smartazan

import androidx.compose.foundation.pager.PagerState

// Scroll to the next page (used by Next button)
internal suspend fun scrollToNextPage(pager: PagerState) {
        pager.animateScrollToPage(pager.currentPage + 1)
    }
