package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.media_summary_v2.deduplicateTranscriptText
import com.example.wakayamaportal.ui.theme.TextButton
import kotlinx.coroutines.CoroutineScope

// Fills the note detail list: metadata, summary, sections, assignments, memo, report, transcript and delete.
private fun LazyListScope.buildDetailItems(
    sections: List<Pair<String, String>>,
    note: StudyNote,
    uiState: StudyNotesUiState,
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
    editingMetaTitle: MutableState<String?>,
    onOpenSection: (String, String) -> Unit,
    selection: MutableState<String>,
    viewModel: StudyNotesViewModel,
    isMemoEditing: MutableState<Boolean>,
    memoTextFieldFocusRequester: FocusRequester,
) {
    item(key = "metadata") {
        NoteCard {
            Text(
                text = cleanLabel(note.lessonTitle),
                style = MaterialTheme.typography.titleLarge,
            )
            val courseName = note.courseName
            val info = buildString {
                // A blank course name falls back to the unclassified label rather than leaving the
                // first line empty.
                append(cleanLabel(if (courseName.isBlank()) "未分類" else courseName))
                append("\n")
                append(formatTime(note.createdAt))
                append(" · ")
                append(noteKindLabel(note))
                append(" · ")
                append(if (note.isReviewed) "復習済み" else "未復習")
            }
            Text(
                text = info,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                memoFlowContent(
                    uiState,
                    scope,
                    listState,
                    index,
                    editingMetaTitle,
                    onOpenSection,
                    note,
                    selection,
                    viewModel,
                    isMemoEditing,
                    memoTextFieldFocusRequester,
                )
            }
            val draft = uiState.draft
            // Copy and send read the saved note, not the draft, so this warning shows only while
            // unsaved edits exist.
            if (draft != null && draft.dirty) {
                Text(
                    text = "全文コピー・PC送信には保存済みの内容を使います。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    item(key = "summary") {
        NoteTextSection(
            title = "要約",
            text = note.shortSummary.takeUnless { it.isBlank() } ?: "要約はまだありません。",
            onOpenSection = onOpenSection,
            6,
        )
    }
    // The "section:" prefix keeps section keys apart from fixed keys like "summary" or "memo".
    // Lazy list keys must be unique, so two sections with the same title would clash.
    items(sections, key = { "section:" + it.first }) { section ->
        NoteTextSection(
            title = section.first,
            text = section.second,
            onOpenSection = onOpenSection,
        )
    }
    item(key = "assignments") {
        NoteListSection(
            title = "課題・提出物チェック",
            items = jsonItems(note.assignmentsJson, "title"),
            onOpenSection = onOpenSection,
            emptyText = "課題や締切の記載は見つかりませんでした。",
        )
    }
    item(key = "memo") {
        NoteCard {
            Text(
                text = "自分メモ",
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                value = uiState.draft?.text.orEmpty(),
                onValueChange = remember(viewModel) { viewModel::onDraftChange },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(memoTextFieldFocusRequester),
                enabled = !uiState.busy,
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text("自分メモ") },
                maxLines = 6,
                minLines = 3,
                shape = MaterialTheme.shapes.medium,
            )
            uiState.draft?.takeIf { it.dirty }?.let {
                Text(
                    text = "未保存の変更があります",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Saving needs a dirty draft and an idle state; a null draft also leaves the
                // button disabled.
                AppAction(
                    "メモを保存",
                    remember(viewModel) { { viewModel.saveMemo() } },
                    primary = true,
                    enabled = uiState.draft?.dirty == true && !uiState.busy,
                )
                AppAction(
                    "メモをコピー",
                    remember(onOpenSection, uiState) { { copyMemo(onOpenSection, uiState) } },
                )
            }
        }
    }
    item(key = "report") {
        // A blank pack shows the create card instead of an empty section.
        if (!note.reportMaterialPack.isBlank()) {
            NoteTextSection(
                title = "レポート素材パック",
                text = note.reportMaterialPack,
                onOpenSection = onOpenSection,
            )
        } else {
            NoteCard {
                Text(
                    text = "レポート素材パック",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("要約から、授業テーマ・論点・具体例・要確認ポイントを整理します。")
                // Creation is blocked while a generation or another operation is running, so
                // requests cannot overlap.
                AppAction(
                    "素材パックを作成",
                    remember(selection) { { selectSection(selection, "report") } },
                    symbol = UiSymbol.Edit,
                    enabled = !uiState.generating && !uiState.busy,
                )
            }
        }
    }
    // The transcript item is added only for a non-blank transcript, while every other item is
    // always present.
    if (!note.transcript.isBlank()) {
        item(key = "transcript") {
            val transcript = note.transcript
            // Keyed on the transcript so deduplication reruns only when the text changes. A blank
            // result falls back to the raw transcript, so the section never renders empty.
            val readableTranscript = remember(transcript) {
                deduplicateTranscriptText(note.transcript).takeIf { it.isNotBlank() } ?: note.transcript
            }
            NoteTextSection(
                title = "文字起こし全文",
                text = readableTranscript,
                onOpenSection = onOpenSection,
            )
        }
    }
    item(key = "delete") {
        // The click only selects "delete", leaving the actual removal to whatever handles that
        // selection.
        TextButton(
            onClick = remember(selection) { { selectSection(selection, "delete") } },
            enabled = !uiState.busy && !uiState.generating,
        ) {
            Text("このノートを削除")
        }
    }
}
