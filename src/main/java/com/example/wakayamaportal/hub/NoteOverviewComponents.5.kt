package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

// Scrollable content of the study note library bottom sheet: a header and the action rows.
// Each action closes the sheet before running its callback.
@Suppress("LongMethod", "LongParameterList")
@Composable
private fun ColumnScope.studyNoteLibraryHomeSheetContent(
    onManageSubjects: (() -> Unit)?,
    archiveNoteContent: @Composable () -> Unit,
    showArchiveMenu: MutableState<Boolean>,
    onOpenRetrievalSelection: () -> Unit,
    onOpenNotes: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenRecordingPreferences: () -> Unit,
    hiddenSubjectCount: Int,
    colors: PelbeNixThemeColors,
) {
    // The column scrolls so that lower rows stay reachable when the sheet is shorter than its
    // content. The bottom padding keeps the last row clear of the sheet edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "表示・管理",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
            color = colors.primary,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // The subject row is left out entirely when no handler is given, so the list then starts
        // with the caller's slot.
        if (onManageSubjects != null) {
            // The body names the hidden count only when it is above zero, e.g. 3 gives "非表示 3 科目 ·
            // 科目ごとにオン/オフ". Zero or a negative count falls back to the generic text.
            NoteLibraryAction(
                title = "表示する科目",
                body = if (hiddenSubjectCount > 0) {
                    "非表示 $hiddenSubjectCount 科目 · 科目ごとにオン/オフ"
                } else {
                    "科目ごとに表示をオン/オフ"
                },
                icon = UiSymbol.Filter,
                onClick = { showArchiveMenu.value = false; onManageSubjects() },
            )
        }
        // Caller-supplied rows always sit between the subject row and the review row.
        archiveNoteContent()
        // Only this row sets a tone; the other rows use the default.
        val cTagSymbolIcon = UiSymbol.Check
        val cTagSymbolTone = ActionTone.POSITIVE
        NoteLibraryAction(
            title = "復習・並び替え",
            body = "古い順や復習状態から探す",
            icon = cTagSymbolIcon,
            tone = cTagSymbolTone,
            onClick = { showArchiveMenu.value = false; onOpenRetrievalSelection() },
        )
        NoteLibraryAction(
            title = "詳細なノート一覧",
            body = "科目・タイトル・要約・メモで絞り込む",
            icon = UiSymbol.Note,
            onClick = { showArchiveMenu.value = false; onOpenNotes() },
        )
        NoteLibraryAction(
            title = "録音・処理履歴",
            body = "保存音声や要約の状態を確認",
            icon = UiSymbol.Clock,
            onClick = { showArchiveMenu.value = false; onOpenRecordings() },
        )
        NoteLibraryAction(
            title = "録音の保存設定",
            body = "保存期間と使用容量を確認",
            icon = UiSymbol.Settings,
            onClick = { showArchiveMenu.value = false; onOpenRecordingPreferences() },
        )
    }
}
