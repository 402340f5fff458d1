/*
 * Renders one lazy-list row. It splits the indexed pair into a collection name and its strings and
 * passes both, with the copy callback, to NoteListSection; the scope argument is not used.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class NoteListItemContent(
    private val items: List<Pair<String, List<String>>>,
    private val copy: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (collection, items) = items[index]
        NoteListSection(collection, items, copy)
    }
}
