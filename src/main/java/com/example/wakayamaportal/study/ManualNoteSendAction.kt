/*
 * Shows a button that opens a confirmation dialog and sends a single saved note only after the
 * user confirms. ManualNoteSendAction owns the confirming flag: the button sets it, and the dialog
 * clears it on either cancel or confirm, calling the caller's onSend only on confirm.
 * ManualNoteSendConfirmation holds no state of its own and works only through the callbacks it is
 * given.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.TextButton

/**
 * 手動ノートを 1 件だけ PC へ送る操作の文言。
 */

// ------------------------------------------------------------------
// UI セクション
// ------------------------------------------------------------------

val sendToPcButtonLabel: @Composable () -> Unit = {
    Text("この1件をPCへ送る")
}

val sendNoteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("この1件を送信")
}

val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("キャンセル")
}

@Composable
fun ManualNoteSendAction(
    title: String,
    enabled: Boolean,
    label: String = "このノートをPCへ送る",
    onSend: () -> Unit,
) {
    // rememberSaveable keeps an open dialog open across configuration changes such as rotation,
    // which plain remember would lose.
    var confirming by rememberSaveable { mutableStateOf(false) }
    AppAction(
        text = label,
        onClick = { confirming = true },
        symbol = UiSymbol.Cloud,
        enabled = enabled,
    )
    if (confirming) {
        // enabled is passed through, so if it turns false while the dialog is showing, the
        // dialog's send button is disabled too.
        ManualNoteSendConfirmation(
            title = title,
            enabled = enabled,
            onDismiss = { confirming = false },
            onSend = {
                confirming = false
                onSend()
            },
        )
    }
}

@Composable
fun ManualNoteSendConfirmation(
    title: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
) {
    // Both onDismissRequest and the cancel button call onDismiss, so dismissing the dialog any of
    // these ways never sends.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("PCへ送りますか？") },
        text = {
            Text(
                "保存済みの「$title」の本文・要約・メモ・下書きをクラウド経由で同じアカウントのPCに渡します。" +
                    "録音ファイルや他のノートは送りません。PCで取り込むまではクラウドに保管されます。",
            )
        },
        confirmButton = {
            TextButton(
                onClick = onSend,
                enabled = enabled,
            ) {
                // Only this confirm button follows enabled; the cancel button below is always
                // enabled.
                Text("送る")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("キャンセル")
            }
        },
    )
}
