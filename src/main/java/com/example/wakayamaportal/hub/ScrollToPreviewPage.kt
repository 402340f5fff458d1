/*
 * Animates to page plus previewPageOffset; for example, page 2 with offset 1 lands on pager index
 * 3.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviewPage(pagerState: PagerState, page: Int, previewPageOffset: Int) {
    pagerState.animateScrollToPage(page + previewPageOffset)
}
