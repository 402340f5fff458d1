package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Plain composable lambdas fit slot parameters such as a dialog title or text.
 */
val unsavedInputMessage: @Composable () -> Unit =
    { Text("未保存の入力があります") }

val memoNameUnsavedMessage: @Composable () -> Unit =
    { Text("メモ・まとめ名の変更はまだ保存されていません。編集を続けるか、保存せず戻るか選んでください。") }

/**
 * The RowScope receiver lets these be passed straight as button content, which Compose buttons
 * declare as RowScope.() -> Unit.
 */
val discardAndReturnButtonText: @Composable RowScope.() -> Unit =
    { Text("保存せず戻る") }

val continueEditingButtonText: @Composable RowScope.() -> Unit =
    { Text("編集を続ける") }

val conflictMessage: @Composable () -> Unit =
    { Text("別の変更と競合しています") }

val saveWithOwnInputButtonText: @Composable RowScope.() -> Unit =
    { Text("自分の入力で保存") }

val fetchLatestButtonText: @Composable RowScope.() -> Unit =
    { Text("最新を取り込む") }

val summaryNameLabel: @Composable () -> Unit =
    { Text("まとめ名") }

val memoLabel: @Composable () -> Unit =
    { Text("メモ") }

val deleteSummaryLabel: @Composable () -> Unit =
    { Text("まとめを削除") }

val cancelButtonText: @Composable RowScope.() -> Unit =
    { Text("キャンセル") }
