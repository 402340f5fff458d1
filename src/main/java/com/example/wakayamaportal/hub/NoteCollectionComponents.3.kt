package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.R
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.text
import com.example.wakayamaportal.ui.theme.TextButton

@Composable
internal fun StudyNoteCollectionDetail(
    collection: StudyNoteCollection,
    jobs: List<StudyCropExtractionJob>,
    membershipRevision: Int,
    onSaveMemo: (String, String) -> CollectionTextSaveResult,
    onSaveTitle: (String, String) -> CollectionTextSaveResult,
    onRename: (String) -> NoteCollectionRenameResult,
    onDelete: () -> Boolean,
    onBack: () -> Unit,
    onOpenNote: (String) -> Unit,
    onSaveAnswerCandidates: (List<StudyAnswerCandidate>) -> Boolean,
) {
    // Draft and saved copies are keyed on id and updatedAt. A newer stored collection resets both
    // to the stored values, and because they start equal the screen starts clean.
    val memoState = remember(collection.id, collection.updatedAt) {
        mutableStateOf(collection.userMemo)
    }
    val memoSavedState = remember(collection.id, collection.updatedAt) {
        mutableStateOf(collection.userMemo)
    }
    val titleState = remember(collection.id, collection.updatedAt) {
        mutableStateOf(collection.title)
    }
    val titleSavedState = remember(collection.id, collection.updatedAt) {
        mutableStateOf(collection.title)
    }
    // Candidates whose ids appear in deletedAnswerCandidateIds are never shown, even if they are
    // still in answerCandidates.
    val answerCandidatesState = remember(collection.id, collection.updatedAt) {
        mutableStateOf(
            collection.answerCandidates.filterNot { candidate ->
                candidate.id in collection.deletedAnswerCandidateIds
            },
        )
    }
    val debugInfoState = remember(collection.id, collection.updatedAt) { mutableStateOf(false) }
    val errorState = remember(collection.id, collection.updatedAt) { mutableStateOf("") }
    // Dialog, rename and editing flags are keyed on id only. They survive a save that changes
    // updatedAt, but reset when another collection is shown.
    val confirmDeleteState = remember(collection.id) { mutableStateOf(false) }
    val confirmRenameState = remember(collection.id) { mutableStateOf(false) }
    val deleteBackAfterConfirmState = remember(collection.id) { mutableStateOf(false) }
    val conflictFieldState = remember(collection.id) { mutableStateOf("") }
    val latestTextState = remember(collection.id) { mutableStateOf("") }
    val renameNameState = remember(collection.id) { mutableStateOf(collection.name) }
    val titleEditingState = remember(collection.id) { mutableStateOf(false) }
    val confirmLeaveState = remember(collection.id) { mutableStateOf(false) }

    val memoDraft = readMemoDraft(memoState)
    val titleDraft = readTitleDraft(titleState)
    // Dirty means the draft differs from the last saved value. It drives the header subtitle and
    // the leave confirmation.
    val titleDirty = titleDraft != readTitleSaved(titleSavedState)
    val memoDirty = memoDraft != readMemoSaved(memoSavedState)
    val saveCollectionText: (CollectionTextField, String?) -> Unit = { field, latestOverride ->
        saveText(
            onSaveMemo = onSaveMemo,
            onSaveTitle = onSaveTitle,
            memoDraftState = memoState,
            memoSavedState = memoSavedState,
            titleDraftState = titleState,
            titleSavedState = titleSavedState,
            titleEditingState = titleEditingState,
            conflictFieldState = conflictFieldState,
            errorState = errorState,
            latestTextState = latestTextState,
            field = field,
            latestOverride = latestOverride,
        )
    }
    val backToList: () -> Unit = {
        requestBack(onBack, memoState, memoSavedState, titleState, titleSavedState, confirmLeaveState)
    }
    val conflictField = readConflictField(conflictFieldState)
    // A blank value means no conflict is pending. A non-blank value holds the enum name, and
    // anything other than MEMO is treated as TITLE.
    if (conflictField.isNotBlank()) {
        val field = if (conflictField == CollectionTextField.MEMO.name) {
            CollectionTextField.MEMO
        } else {
            CollectionTextField.TITLE
        }
        AlertDialog(
            onDismissRequest = { setConflictField(conflictFieldState, null) },
            title = { Text("保存前に変更を確認します") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both previews are cut to 1,200 characters and the column is capped at 420.dp
                    // with scrolling, so long texts keep the dialog bounded.
                    Text("最新の内容: ${readLatestText(latestTextState).take(1_200)}")
                    Text(
                        "自分の入力: ${
                            (if (field == CollectionTextField.MEMO) readMemoDraft(memoState) else readTitleDraft(titleState))
                                .take(1_200)
                        }",
                    )
                    Text("どちらを使うか選べます。保存時にも再度変更を確認します。")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Saves the own input on top of the latest stored text.
                        saveCollectionText(field, readLatestText(latestTextState))
                    },
                ) { Text("自分の入力を保存") }
            },
            dismissButton = {
                Row {
                    // The dialog is closed first, then the draft is saved against the latest text.
                    // A fresh Conflict result sets the field again and reopens the dialog.
                    TextButton(
                        onClick = {
                            setConflictField(conflictFieldState, null)
                            saveCollectionText(
                                if (conflictField == CollectionTextField.MEMO.name) CollectionTextField.MEMO else CollectionTextField.TITLE,
                                readLatestText(latestTextState),
                            )
                        },
                    ) { Text("最新を使う") }
                    // No save happens here. Draft and saved both take the latest stored text, so
                    // the field becomes clean and the typed input is dropped.
                    TextButton(
                        onClick = {
                            if (conflictField == CollectionTextField.MEMO.name) {
                                setMemoDraft(memoState, readLatestText(latestTextState))
                                setMemoSaved(memoSavedState, readLatestText(latestTextState))
                            } else {
                                setTitleDraft(titleState, readLatestText(latestTextState))
                                setTitleSaved(titleSavedState, readLatestText(latestTextState))
                            }
                            setConflictField(conflictFieldState, null)
                        },
                    ) { Text("上書きする") }
                }
            },
        )
    }
    // The dialog closes before onDelete runs. The screen is left only when onDelete returns true;
    // otherwise it stays open with an error.
    if (readConfirmFlag(confirmDeleteState)) {
        AlertDialog(
            onDismissRequest = { setConfirmFlag(confirmDeleteState, false) },
            title = { Text("授業まとめを削除") },
            text = {
                Text(
                    if (jobs.isEmpty()) {
                        "この授業まとめを取り消します。"
                    } else {
                        "この授業まとめと紐づく切り抜き履歴を取り消します。切り抜きそのものは保管庫/ギャラリーに残ります。"
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        setConfirmFlag(confirmDeleteState, false)
                        if (onDelete()) onBack() else setErrorMessage(errorState, "授業まとめの取り消しに失敗しました。入力は保持しています。")
                    },
                ) { Text("削除する") }
            },
            dismissButton = { TextButton(onClick = { setConfirmFlag(confirmDeleteState, false) }) { Text("キャンセル") } },
        )
    }
    // On Renamed the field is resynced to the name the stored collection returned. Every other
    // result keeps the dialog open and shows its error.
    if (readConfirmFlag(confirmRenameState)) {
        AlertDialog(
            onDismissRequest = { setConfirmFlag(confirmRenameState, false) },
            title = { Text("授業まとめ名を変更") },
            text = {
                OutlinedTextField(
                    value = readNoteTitle(renameNameState),
                    onValueChange = { setNoteTitle(renameNameState, it) },
                    label = { Text("授業まとめ名") },
                    singleLine = true,
                    isError = readNoteTitle(renameNameState).isBlank(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        when (val result = onRename(finalizeNoteTitle(readNoteTitle(renameNameState)))) {
                            is NoteCollectionRenameResult.Renamed -> {
                                setNoteTitle(renameNameState, result.collection.name)
                                setEditFlag(titleEditingState, false)
                                setConfirmFlag(confirmRenameState, false)
                                setErrorMessage(errorState, null)
                            }
                            is NoteCollectionRenameResult.Invalid -> setErrorMessage(errorState, result.error.message)
                            NoteCollectionRenameResult.NotFound ->
                                setErrorMessage(errorState, "授業まとめが見つかりません。入力は保持しています。")
                            NoteCollectionRenameResult.Failed ->
                                setErrorMessage(errorState, "授業まとめ名の変更に失敗しました。入力は保持しています。")
                        }
                    },
                ) { Text("変更する") }
            },
            dismissButton = { TextButton(onClick = { setConfirmFlag(confirmRenameState, false) }) { Text("キャンセル") } },
        )
    }
    // Confirming leaves without saving, so both drafts are discarded.
    if (readLeaveFlag(confirmLeaveState)) {
        AlertDialog(
            onDismissRequest = { setLeaveFlag(confirmLeaveState, false) },
            title = { Text("未保存の変更があります") },
            text = { Text("保存せず戻るとメモ/名前の変更は失われます。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        setLeaveFlag(confirmLeaveState, false)
                        onBack()
                    },
                ) { Text("保存せず戻る") }
            },
            dismissButton = { TextButton(onClick = { setLeaveFlag(confirmLeaveState, false) }) { Text("キャンセル") } },
        )
    }
    AppScreenContainer(debugRouteTag = "note-collection-detail") {
        Column(
            modifier = Modifier.fillMaxSize().padding(Dimen.pagePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header shows the saved title rather than the draft, so it changes only after a
            // successful save.
            ScreenHeader(
                title = readTitleSaved(titleSavedState),
                subtitle = if (memoDirty || titleDirty) "未保存" else "切り抜き履歴 ${jobs.size}件",
                onBack = backToList,
                trailing = readTitleSaved(titleSavedState).ifBlank { "授業まとめ" },
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // Line breaks become spaces and the text is cut to the title limit before it
                    // is stored. The card itself applies its own maxLength, which is the memo
                    // limit here.
                    NoteTextCard(
                        title = "授業まとめ名",
                        value = titleDraft,
                        onValueChange = { setNoteTitle(titleState, it.replace("\n", " ").take(STUDY_NOTE_COLLECTION_TITLE_LIMIT)) },
                        label = "授業まとめ名",
                        placeholder = "授業まとめ名を入力",
                        saveLabel = "名前を保存",
                        onSave = { saveCollectionText(CollectionTextField.TITLE, null) },
                        saveEnabled = titleDraft.isNotBlank() && titleDraft != readTitleSaved(titleSavedState),
                        modifier = Modifier.onFocusChanged { setEditFlag(titleEditingState, readEditFlag(titleEditingState) || it.isFocused) },
                    )
                }
                // Saving is allowed for a blank memo, unlike the title, as long as it differs from
                // the saved text.
                item {
                    NoteTextCard(
                        title = "授業メモ",
                        value = memoDraft,
                        onValueChange = { setNoteMemo(memoState, it) },
                        label = "授業メモ",
                        placeholder = "先生が話したポイント、自分の気づき",
                        saveLabel = "メモを保存",
                        onSave = { saveCollectionText(CollectionTextField.MEMO, null) },
                        saveEnabled = memoDraft != readMemoSaved(memoSavedState),
                    )
                }
                item { NoteAnswerCandidateCard(collection.id, answerCandidatesState, errorState, onSaveAnswerCandidates) }
                item { NoteDebugInfoCard(collection, jobs, membershipRevision, memoDirty, titleDirty, debugInfoState) }
                item { NoteJobsCard(jobs, errorState, onOpenNote) }
            }
            ScreenActionBar(
                actions = listOf(
                    ScreenActionDescriptor("記録を取り消し", Icons.Default.Delete, R.drawable.ic_delete, onClick = { setConfirmFlag(confirmDeleteState, true) }),
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun NoteTextCard(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    saveLabel: String,
    onSave: () -> Unit,
    saveEnabled: Boolean,
    modifier: Modifier = Modifier,
    maxLength: Int = STUDY_NOTE_COLLECTION_MEMO_LIMIT,
) {
    AppCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = LearningTypography.Subsection)
            // Input beyond maxLength is dropped before it reaches the caller. For example, pasting
            // 10 characters with 3 left keeps only the first 3.
            OutlinedTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxLength)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                placeholder = { Text(placeholder) },
                supportingText = { Text("${value.length}/$maxLength") },
                singleLine = maxLength == STUDY_NOTE_COLLECTION_TITLE_LIMIT,
                minLines = if (maxLength == STUDY_NOTE_COLLECTION_TITLE_LIMIT) 1 else 6,
            )
            Button(
                onClick = onSave,
                enabled = saveEnabled,
                shape = PigeonRadius.button,
                contentPadding = PigeonButtonPadding,
                colors = pigeonButtonColors(),
            ) { Text(saveLabel) }
        }
    }
}

@Composable
private fun NoteJobsCard(
    jobs: List<StudyCropExtractionJob>,
    errorState: MutableState<String>,
    onOpenNote: (String) -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("切り抜き履歴", style = LearningTypography.Subsection)
            // Errors from saving, renaming and deleting are shown here because this card reads the
            // shared error state.
            readError(errorState).takeIf { it.isNotBlank() }?.let { EmptyStateLine(it) }
            if (jobs.isEmpty()) {
                EmptyStateLine("この授業まとめに紐づく切り抜きはありません。")
            } else {
                // Jobs are listed oldest first by updatedAt. Both open callbacks go to onOpenNote,
                // and the remaining two actions do nothing.
                jobs.sortedBy { it.updatedAt }.forEach { job ->
                    StudyCropJobCard(job, onOpenNote, onOpenNote, {}, {})
                }
            }
        }
    }
}

private fun readMemoDraft(state: MutableState<String>): String = state.value

private fun readTitleDraft(state: MutableState<String>): String = state.value

private fun readMemoSaved(state: MutableState<String>): String = state.value

private fun readTitleSaved(state: MutableState<String>): String = state.value

private fun readConflictField(state: MutableState<String>): String = state.value

private fun readLatestText(state: MutableState<String>): String = state.value

private fun readError(state: MutableState<String>): String = state.value

private fun readNoteTitle(state: MutableState<String>): String = state.value

private fun readConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLeaveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setLeaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun requestBack(
    onBack: () -> Unit,
    memoState: MutableState<String>,
    memoSavedState: MutableState<String>,
    titleState: MutableState<String>,
    titleSavedState: MutableState<String>,
    leaveDialogState: MutableState<Boolean>,
) {
    // Back goes through directly only when both memo and title match their saved values; otherwise
    // the leave dialog is shown instead.
    if (
        readMemoDraft(memoState) == readMemoSaved(memoSavedState) &&
        readTitleDraft(titleState) == readTitleSaved(titleSavedState)
    ) {
        onBack()
        return
    }
    setLeaveFlag(leaveDialogState, true)
}

private fun saveText(
    onSaveMemo: (String, String) -> CollectionTextSaveResult,
    onSaveTitle: (String, String) -> CollectionTextSaveResult,
    memoDraftState: MutableState<String>,
    memoSavedState: MutableState<String>,
    titleDraftState: MutableState<String>,
    titleSavedState: MutableState<String>,
    titleEditingState: MutableState<Boolean>,
    conflictFieldState: MutableState<String>,
    errorState: MutableState<String>,
    latestTextState: MutableState<String>,
    field: CollectionTextField,
    latestOverride: String? = null,
) {
    // Exceptions thrown by the save callbacks are caught here. They become an error message with
    // the exception text appended, and both drafts stay untouched so no input is lost.
    runCatching {
        if (field == CollectionTextField.MEMO) {
            // The first argument is the base text the save is checked against: the last saved
            // value, or the latest stored text once a conflict has been seen. The second is the
            // draft to store.
            onSaveMemo(latestOverride ?: readMemoSaved(memoSavedState), readMemoDraft(memoDraftState))
        } else {
            onSaveTitle(latestOverride ?: readTitleSaved(titleSavedState), readTitleDraft(titleDraftState))
        }
    }.onSuccess { result ->
        when (result) {
            is CollectionTextSaveResult.Saved -> {
                if (field == CollectionTextField.MEMO) {
                    // The draft takes the text the stored collection returned, and the saved value
                    // is then copied from the draft. Both end up equal, so the field reads as
                    // clean.
                    setMemoDraft(memoDraftState, result.collection.userMemo)
                    setMemoSaved(memoSavedState, memoDraftState.value)
                } else {
                    setTitleDraft(titleDraftState, result.collection.title)
                    setTitleSaved(titleSavedState, titleDraftState.value)
                    setEditFlag(titleEditingState, false)
                }
                setConflictField(conflictFieldState, null)
                setErrorMessage(errorState, null)
            }
            is CollectionTextSaveResult.Conflict -> {
                // The latest stored text for this field is recorded before the field name is set,
                // because a non-blank field name is what opens the conflict dialog.
                setLatestText(latestTextState, result.latest.text(field))
                setConflictField(conflictFieldState, field.name)
            }
            // The drafts are kept on purpose so the user can copy them. The conflict is cleared so
            // the dialog does not reopen over this error.
            CollectionTextSaveResult.Missing -> {
                setErrorMessage(errorState, "授業まとめが削除されています。入力は保持しています。コピーして保存してください。")
                setConflictField(conflictFieldState, null)
            }
        }
    }.onFailure {
        setErrorMessage(errorState, "保存できませんでした。入力は保持しています。${it.message}")
    }
}
