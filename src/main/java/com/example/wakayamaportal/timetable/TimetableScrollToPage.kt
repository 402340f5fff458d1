/*
 * Animates a pager to the given page, suspending until the scroll completes.
 */
package com.example.wakayamaportal.timetable

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
