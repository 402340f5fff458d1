package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

// Empty-library items of the study note library home and the content
// of the study note bottom sheet.

// Empty state whose action clears the search query and resets the filter.
internal fun LazyListScope.noteLibraryEmptyItem(
    message: String,
    filter: StudyNoteFilter,
    onQueryChange: (String) -> Unit,
    onFilterChange: (StudyNoteFilter) -> Unit
) {
    // Clears the query before resetting to ALL, so both changes reach the caller through its
    // callbacks and the list leaves the empty state once neither narrows it.
    item { NoteLibraryEmpty(message, filter) { onQueryChange(""); onFilterChange(StudyNoteFilter.ALL) } }
}

// Empty state whose action clears the search query and resets the filter.
internal fun LazyListScope.noteLibraryEmptyListItem(
    message: String,
    filter: StudyNoteFilter,
    onQueryChange: (String) -> Unit,
    onFilterChange: (StudyNoteFilter) -> Unit
) {
    // Same single item and reset as noteLibraryEmptyItem; a change to either reset must be made in
    // both.
    item { NoteLibraryEmpty(message, filter) { onQueryChange(""); onFilterChange(StudyNoteFilter.ALL) } }
}

// Each action hides the sheet before running its callback.
@Composable
private fun ColumnScope.StudyNoteSheetContent(
    colors: PelbeNixThemeColors,
    sheetState: MutableState<Boolean>,
    onRecord: () -> Unit,
    onImport: () -> Unit,
    onTextNote: () -> Unit
) {
    // Padding comes after verticalScroll, so the 24dp bottom space scrolls with the content and
    // the last action never sits flush against the sheet edge.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        Text("ノートを作成", modifier = Modifier.padding(bottom = 12.dp), color = colors.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        // Visibility lives in the caller's sheetState, so hiding writes that shared state.
        NoteLibraryAction("録音する", "授業を録音してノートに残す", UiSymbol.Mic, ActionTone.CRITICAL) { setSheetVisible(sheetState, false); onRecord() }
        HorizontalDivider(color = colors.border)
        NoteLibraryAction("保存した録音を要約", "保存音声から文字起こし・要約", UiSymbol.Folder, ActionTone.INFO) { setSheetVisible(sheetState, false); onImport() }
        HorizontalDivider(color = colors.border)
        NoteLibraryAction("メモからレポート", "箇条書きを下書きに整える", UiSymbol.Edit, ActionTone.INFO) { setSheetVisible(sheetState, false); onTextNote() }
    }
}
