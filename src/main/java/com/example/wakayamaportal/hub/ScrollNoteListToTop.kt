/*
 * Jumps the note list to its first item at zero offset, with no animation.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollNoteListToTop(noteListState: LazyListState) {
    noteListState.scrollToItem(index = 0, scrollOffset = 0)
}
