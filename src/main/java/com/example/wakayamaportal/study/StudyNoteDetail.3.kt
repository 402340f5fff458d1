package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Send, title and course choices only record a key in pendingAction and never act directly. The
 * confirming step acts later, as confirmSendToPc does for send.
 */
@Composable
private fun StudyNoteActionsRow(
    note: StudyNote,
    uiState: StudyNotesUiState,
    onCopy: (String, String) -> Unit,
    askFocusRequester: FocusRequester,
    listState: LazyListState,
    itemIndex: Int,
    model: StudyNotesViewModel,
    scope: CoroutineScope,
    menuExpanded: MutableState<Boolean>,
    title: MutableState<String>,
    pendingAction: MutableState<String?>,
) {
    // pendingAction にはメニューで選んだ確認待ちの操作（send / title / course）が入る。
    fun isMenuOpen(): Boolean = menuExpanded.value
    fun setMenuOpen(value: Boolean) { menuExpanded.value = value }
    fun setTitle(value: String) { title.value = value }
    // This setter only takes non-null keys. Clearing back to null is done by writing pendingAction
    // directly.
    fun setPendingAction(value: String) { pendingAction.value = value }

    Box {
        TextButton(
            onClick = { setMenuOpen(true) },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("メニュー") }
        DropdownMenu(
            expanded = isMenuOpen(),
            onDismissRequest = { setMenuOpen(false) },
        ) {
            DropdownMenuItem(
                text = { Text("コピー") },
                onClick = {
                    setMenuOpen(false)
                    onCopy("学習ノート", copyText(note))
                },
            )
            DropdownMenuItem(
                text = { Text("PC に送る（RAGに追加）") },
                enabled = !uiState.busy && uiState.draft?.dirty != true,
                onClick = {
                    setMenuOpen(false)
                    setPendingAction("send")
                },
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(if (note.isReviewed) "未復習に戻す" else "復習済みにする") },
                enabled = !uiState.busy,
                onClick = { setMenuOpen(false); model.reviewed(note, !note.isReviewed) },
            )
            if (isSummaryNote(note)) {
                DropdownMenuItem(
                    text = { Text("タイトル編集") },
                    enabled = !uiState.busy,
                    onClick = { setMenuOpen(false); setTitle(note.lessonTitle); setPendingAction("title") },
                )
            }
            if (isRecordingNote(note)) {
                DropdownMenuItem(
                    text = { Text("講義メタ編集") },
                    enabled = !uiState.busy,
                    onClick = { setMenuOpen(false); setPendingAction("course") },
                )
            }
            Text(
                text = "音声" + (if (note.audioDeleted) "削除済み" else "一時保存中"),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // 質問欄までスクロールしてから入力欄にフォーカスする。
    TextButton(
        onClick = {
            scope.launch {
                // The scroll suspends until it finishes, so focus is requested only after the ask
                // row has been brought into view.
                listState.animateScrollToItem(itemIndex)
                askFocusRequester.requestFocus()
            }
        },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !uiState.busy,
    ) { Text("質問する") }
}

// 自分メモの下書きをコピーする。下書きが無ければ空文字を渡す。
private fun copyMemoDraft(onCopy: (String, String) -> Unit, uiState: StudyNotesUiState) {
    onCopy("自分メモ", uiState.draft?.text ?: "")
}

// 確認待ちの操作を解除してから PC へ送る。
private fun confirmSendToPc(model: StudyNotesViewModel, note: StudyNote, pendingAction: MutableState<String?>) {
    // The action is cleared before sending, so the pending choice is gone even if sendToPc fails.
    pendingAction.value = null
    model.sendToPc(note)
}

@Composable
private fun studyNoteTitleField(
    titleState: MutableState<String>,
): Unit {
    OutlinedTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("講義タイトルを入力") },
                    singleLine = true,
                )
    return Unit
}
