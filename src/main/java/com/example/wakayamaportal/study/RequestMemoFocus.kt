package com.example.wakayamaportal.study

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Scrolls the memo item into view, waits one frame, then requests focus for it. */
internal suspend fun requestMemoFocus(
    listState: LazyListState,
    memoItemIndex: Int,
    memoFocus: FocusRequester,
) {
    // The frame wait lets the scrolled-to item compose before focus is requested.
    listState.animateScrollToItem(memoItemIndex)
    withFrameNanos { Unit }
    memoFocus.requestFocus()
}
