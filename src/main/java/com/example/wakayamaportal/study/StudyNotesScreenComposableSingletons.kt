/*
 * Keeps fixed Japanese button labels and message texts as composable lambda values, so each lambda
 * is built once when the object initializes and the same instance is reused at every call site.
 * Values with a RowScope receiver fit slots that lay out their content in a row, such as button
 * content.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.UiSymbol

internal object StudyNotesScreenComposableSingletons {
    // Shared button labels and dialog texts of the study notes screen
    internal val backButtonLabel: @Composable (RowScope.() -> Unit) = {
        AppIcon(
            symbol = UiSymbol.Back,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("戻る")
    }
    internal val reloadLabel: @Composable (RowScope.() -> Unit) = { Text("再読み込み") }
    internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("閉じる") }
    internal val copyDraftLabel: @Composable (RowScope.() -> Unit) = { Text("下書きをコピー") }
    /**
     * Has no RowScope receiver, so it fits any slot typed as a plain composable.
     */
    internal val saveMemoPromptText: @Composable () -> Unit = { Text("メモを保存して戻りますか？") }
    internal val unsavedChangesText: @Composable () -> Unit = { Text("保存していない変更があります。") }
    internal val saveAndBackLabel: @Composable (RowScope.() -> Unit) = { Text("保存して戻る") }
    internal val discardAndBackLabel: @Composable (RowScope.() -> Unit) = { Text("変更を破棄して戻る") }
    internal val continueEditingLabel: @Composable (RowScope.() -> Unit) = { Text("編集を続ける") }
    internal val remoteChangedText: @Composable () -> Unit = { Text("同期先のメモが変更されています") }
    internal val copyLocalDraftLabel: @Composable (RowScope.() -> Unit) = { Text("端末の下書きをコピー") }
    internal val copyRemoteMemoLabel: @Composable (RowScope.() -> Unit) = { Text("同期先のメモをコピー") }
    internal val fetchRemoteMemoLabel: @Composable (RowScope.() -> Unit) = { Text("同期先のメモを取り込む") }
    /**
     * Like the other labels, it only renders text, and the caller supplies the click action.
     */
    internal val keepDraftAndCloseLabel: @Composable (RowScope.() -> Unit) = { Text("下書きを残して閉じる") }
}
