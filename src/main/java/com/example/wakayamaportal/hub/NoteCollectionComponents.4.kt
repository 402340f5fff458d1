package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme

// Content of the collection detail card: review and rename actions, the title editor,
// the report material pack panel and the summary body with its actions.
@Composable
private fun ColumnScope.StudyNoteCollectionDetailSectionContent(
    colors: PelbeNixThemeColors,
    collection: StudyNoteCollection,
    sources: List<StudyRecord>,
    materialPackExpandedState: MutableState<Boolean>,
    context: Context,
    materialPackBusyState: MutableState<Boolean>,
    materialPackStatusState: MutableState<String>,
    bodyDraft: String,
    onToggleReviewed: (StudyNoteCollection) -> Unit,
    editingTitleState: MutableState<Boolean>,
    titleDraftState: MutableState<String>,
    saveText: (CollectionTextField) -> Unit,
    showFullTextState: MutableState<Boolean>,
    onCopyMaterialPack: () -> Unit,
    onSaveMaterialPack: () -> Unit,
) {
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label and mark flip with isReviewed. The click passes the collection as it was at
        // this composition.
        StudyNoteCollectionActionButton(
            if (collection.isReviewed) "未復習に戻す" else "復習済みにする",
            if (collection.isReviewed) "未" else "済",
            collection.isReviewed,
        ) { onToggleReviewed(collection) }
        StudyNoteCollectionActionButton(
            if (editingTitleState.value) "編集を閉じる" else "名前を編集",
            "名",
            editingTitleState.value,
        ) {
            // Closing the editor leaves titleDraftState untouched, so reopening it shows the last
            // draft.
            editingTitleState.value = !editingTitleState.value
        }
    }
    Spacer(Modifier.height(12.dp))

    if (editingTitleState.value) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = innerCardRadius,
            color = if (colors.mode == PelbeNixVisualTheme.MIKAN) colors.accentSoft.copy(alpha = 0.34f) else colors.accentSoft.copy(alpha = 0.46f),
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, colors.border.copy(alpha = 0.60f)),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = titleDraftState.value,
                    onValueChange = { titleDraftState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("名前") },
                    singleLine = true,
                    colors = seasideTextFieldColors(),
                )
                Spacer(Modifier.height(10.dp))
                StudyNoteCollectionActionButton(
                    label = "名前を保存",
                    mark = "保",
                    enabled = true,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Saving asks for the title field and closes the editor in the same click.
                    saveText(CollectionTextField.TITLE)
                    editingTitleState.value = false
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    // Reading these states during composition means any change to them recomposes this content.
    // The panel gets plain values and sends its toggle back through the state.
    val detailExpanded = materialPackExpandedState.value
    val materialPackBusy = materialPackBusyState.value
    val materialPackStatus = materialPackStatusState.value
    StudyNoteCollectionReportMaterialPackPanel(
        collection = collection,
        sources = sources,
        expanded = detailExpanded,
        busy = materialPackBusy,
        status = materialPackStatus,
        onToggleExpanded = { materialPackExpandedState.value = !materialPackExpandedState.value },
        onCopyMarkdown = onCopyMaterialPack,
        onSaveReport = onSaveMaterialPack,
    )

    Spacer(Modifier.height(12.dp))
    Text(
        text = "まとめの本文",
        color = colors.primary,
        style = MaterialTheme.typography.titleMedium
    )
    SelectionContainer {
        Text(
            text = bodyDraft.ifBlank { "このまとめにはまだ要約本文がありません。" }.toString(),
            color = colors.primary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The full-text and copy actions appear only for a non-blank body, so the placeholder text can
    // never be opened or copied.
    if (bodyDraft.isNotBlank()) {
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AppAction("全文を開く", { showFullTextState.value = true }, symbol = UiSymbol.Book)
            AppAction("全文をコピー", { copyTextToClipboard(context, bodyDraft, "授業まとめ") })
        }
    }
}
