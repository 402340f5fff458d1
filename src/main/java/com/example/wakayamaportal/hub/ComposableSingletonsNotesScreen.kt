/*
 * Holds fixed Japanese labels as single shared composable lambdas. The first two take a RowScope
 * receiver for row-scoped slots, and the rest take none.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsNotesScreen {
    val createText: @Composable  RowScope.() -> Unit = {
        Text("作成")
    }

    val cancelText: @Composable  RowScope.() -> Unit = {
        Text("キャンセル")
    }

    val groupByLessonText: @Composable  () -> Unit = {
        Text("授業回にまとめる")
    }

    val summaryNameText: @Composable  () -> Unit = {
        Text("まとめ名")
    }

    /**
     * Draws nothing, which fills a required composable slot with no visible content.
     */
    val emptyContent: @Composable  () -> Unit = {
    }
}
