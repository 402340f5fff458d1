/*
 * Stores icon and label composables once as object properties, so each use passes the same lambda
 * instance instead of a new one. Icons draw through AppIcon at a fixed dp size, and labels are
 * fixed Japanese Text.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsNoteOverviewComponents {
    val moreIcon24: @Composable  () -> Unit = {
        AppIcon(UiSymbol.More, Modifier.size(24.dp))
    }

    val filterIcon: @Composable  () -> Unit = {
        AppIcon(UiSymbol.Filter, Modifier.size(22.dp))
    }

    /**
     * Uses the same symbol as moreIcon24, but at 22 dp like filterIcon.
     */
    val moreIcon22: @Composable  () -> Unit = {
        AppIcon(UiSymbol.More, Modifier.size(22.dp))
    }

    val openDetailedListText: @Composable  () -> Unit = {
        Text("詳細な一覧で開く")
    }

    val hideSubjectText: @Composable  () -> Unit = {
        Text("この科目を非表示")
    }

    /**
     * This label and the next two take a RowScope receiver, so they fit slots typed RowScope.() ->
     * Unit.
     */
    val openNoteListText: @Composable  RowScope.() -> Unit = {
        Text("ノート一覧を開く")
    }

    val reviewSortText: @Composable  RowScope.() -> Unit = {
        Text("復習・並び替え")
    }

    val clearFilterText: @Composable  RowScope.() -> Unit = {
        Text("絞り込みを解除")
    }
}
