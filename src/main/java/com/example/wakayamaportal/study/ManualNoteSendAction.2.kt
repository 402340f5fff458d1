package com.example.wakayamaportal.study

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

@Composable
fun ManualNoteSendAction(
    title: String,
    enabled: Boolean,
    label: String = "このノートをPCへ送る",
    onSend: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across rotation and other configuration changes.
    var confirming by rememberSaveable { mutableStateOf(false) }
    AppAction(
        label = label,
        onClick = { confirming = true },
        leadingSymbol = UiSymbol.Cloud,
        enabled = enabled,
    )
    // Tapping the action only opens this confirmation; nothing is sent until the user confirms.
    if (confirming) {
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
    // Tapping outside the dialog counts as cancel. Only the send button follows enabled, so
    // cancelling always stays possible.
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
