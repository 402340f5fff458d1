package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 手動ノートを 1 件だけ PC へ送る操作の文言。
 */

// ------------------------------------------------------------------
// UI セクション
// ------------------------------------------------------------------

val sendToPcButtonLabel: @Composable () -> Unit = {
    Text("この1件をPCへ送る")
}

/**
 * The RowScope receiver matches a Button's content slot; the label above lacks it and cannot be
 * passed there.
 */
val sendNoteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("この1件を送信")
}

val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("キャンセル")
}
