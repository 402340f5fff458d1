/*
 * Renders the detail screen for one study note in Compose and routes the user's actions on it to
 * StudyNotesViewModel. StudyNoteDetail keeps the screen state: a saveable dialog key, a menu flag,
 * the editable title, the list scroll state and a coroutine scope. It also turns the note's JSON
 * fields into titled summary sections. It passes all of these to StudyNoteDetailList, where
 * studyNoteDetailItems fills a LazyColumn. Menu entries and buttons in that list write a key
 * ("send", "title", "course", "report" or "delete") into the shared dialog state.
 * StudyNoteDetail's when block then shows the matching dialog, and every dialog button closes it
 * by setting the key back to null.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Surface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import com.example.wakayamaportal.ui.theme.TextButton
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.ui.theme.PelbeNixDialogSystemBars
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.focus.focusRequester
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.media_summary_v2.deduplicateTranscriptText
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingLevelSelector
import com.example.wakayamaportal.hub.PremiumCapabilitySnapshot

// StudyNoteDetail screen: it keeps its remembered state, builds the summary lists, shows the
// surface, and opens the course, delete, report, send and title dialogs.
@Composable
fun StudyNoteDetail(
    note: StudyNote,
    state: StudyNotesUiState,
    model: StudyNotesViewModel,
    copy: (String, String) -> Unit,
) {
    // `mutableStateOf`: Compose が追跡する可変状態を作る。
    val dialogState = rememberSaveable { mutableStateOf<String?>(null) }
    // dialogState is saveable, so a dialog that is open survives a configuration change. Null
    // means no dialog; the list items and the dialogs below read and write this one state.
    var dialog by dialogState
    // Not saved across configuration changes. This flag reaches StudyNoteActionsRow as
    // menuExpanded and only controls whether the dropdown menu is open.
    val searchOpen = remember { mutableStateOf(false) }
    // This requester is attached to the memo text field in studyNoteDetailItems. The "質問する" button
    // requests it after scrolling.
    val searchFocus = remember { FocusRequester() }
    // Seeded from the note only on first composition. The same value feeds the list and
    // `title`.
    val titleState = rememberSaveable { mutableStateOf(note.lessonTitle) }
    // The rename dialog's text field edits this state directly. It is stored only when TitleButton
    // passes it to model.title.
    var title by titleState
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on the raw JSON string, so parsing runs again only when that string changes. Three of
    // the sections below are filtered out of this one parsed list.
    val detailedSummaryItems = remember(note.detailedSummaryJson) {
        jsonItems(note.detailedSummaryJson)
    }
    // `remember`: 再コンポーズ後も同じインスタンスを維持する。
    val summarySections = remember(note) {
        // The themes, the detailed summary and the teacher's points are picked from the same
        // detailed list by label. "詳細要約" falls back to detailItemsWithoutPrefixes when no entry
        // matches its label.
        val themes = prefixedItems(detailedSummaryItems, "今回の中心テーマ")
        val detailedSummary = prefixedItems(detailedSummaryItems, "詳細要約")
        // Each label is a distinct literal, so the titles, and the "section:" keys built from
        // them, are unique. The filter removes empty sections, which changes how many rows the
        // list has.
        listOf(
            "今回の中心テーマ" to themes,
            "詳細要約" to detailedSummary.ifEmpty { detailItemsWithoutPrefixes(detailedSummaryItems) },
            "セクション別要約" to jsonItems(note.sectionsJson, "title", "summary"),
            "重要語句" to jsonItems(note.keyTermsJson, "term", "meaning"),
            "先生が強調していたポイント" to prefixedItems(detailedSummaryItems, "先生が強調していたポイント"),
            "復習チェック" to jsonItems(note.reviewChecklistJson),
            "レポートに使える視点" to jsonItems(note.reportPointsJson, "point", "how_to_use"),
            "不明点・確認ポイント" to jsonItems(note.unclearPointsJson),
        ).filter { it.second.isNotEmpty() }
    }
    // Rows of the detail list: the summary sections plus three more.
    val itemCount = summarySections.size + 3
    // The list fills the surface. Dialogs are composed after it, outside the surface.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // itemCount is the LazyColumn index of the memo item: metadata is 0, summary is 1, the n
        // sections follow, then assignments, then memo at n+3. For example, with 2 sections the
        // memo row is at index 5, which is where the ask button scrolls.
        StudyNoteDetailList(listState, note, copy, state, dialogState, model, searchOpen, scope, itemCount, summarySections, titleState, searchFocus)
    }
    // Any other key, including null, shows no dialog. The send confirmation is enabled under the
    // same condition as the menu entry (not busy, no unsaved draft), and confirming goes through
    // confirmSendToPc. Delete closes the dialog first and then calls model.delete.
    when (dialog) {
        "title" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("学習ノートの名前を変更") },
            text = { studyNoteTitleField(titleState) },
            confirmButton = { TitleButton(model, note, titleState, dialogState) },
            dismissButton = { CancelButton(dialogState) },
        )
        "send" -> ManualNoteSendConfirmation(note.lessonTitle, !state.busy && state.draft?.dirty != true, {dialog = null}) { confirmSendToPc(model, note, dialogState) }
        "delete" -> AlertDialog(onDismissRequest = {dialog = null}, title = { Text("学習ノートを削除") }, text = { Text("「${note.lessonTitle}」を削除しますか? この操作は取り消せません。") }, confirmButton = { TextButton(onClick = {dialog = null; model.delete(note)}) { Text("削除") } }, dismissButton = { TextButton(onClick = {dialog = null}) { Text("キャンセル") } })
        "course" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("録音ノートの科目を変更") },
            // A tap on a course applies it and closes the dialog.
            text = { CourseList(state, model, note, dialogState) },
            confirmButton = { ClearButton(dialogState) },
        )
        "report" -> {
            // The report branch is composed only while its dialog is open, so the capability and
            // the thinking level are looked up again each time the dialog opens.
            val context = androidx.compose.ui.platform.LocalContext.current
            val capability = com.example.wakayamaportal.ai.rememberPremiumCapability()
            // Starts from the stored setting for the current active flag. The effect below reads
            // it again once the capability reports loaded, and again whenever active changes.
            val thinkingLevel = remember { mutableStateOf(AiThinkingSettings.load(context, capability.active)) }
            // `LaunchedEffect`: キーが変わった時だけ suspend 処理を開始し、離脱時にキャンセルする。
            LaunchedEffect(capability.loaded, capability.active) { if (capability.loaded) thinkingLevel.value = AiThinkingSettings.load(context, capability.active) }
            // Create is enabled only while the capability is active.
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text("学習レポートを作成") },
                text = { ThinkingSection(capability, thinkingLevel) },
                confirmButton = {
                    if (capability.active) GenerateButton(dialogState, model, note, capability, thinkingLevel)
                },
                dismissButton = { CancelButton(dialogState) },
            )
        }
    }
}

/**
 * Reads the state's current value unchanged.
 */
private fun studyNoteDetailFirstText(state: MutableState<String>): String = state.value

private fun studyNoteDetailFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setStudyNoteDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun studyNoteDetailSecondText(state: MutableState<String>): String = state.value

// Scrollable body of the study note detail screen; the items themselves are emitted by studyNoteDetailItems.
@Composable
internal fun StudyNoteDetailList(
    listState: LazyListState,
    note: StudyNote,
    function: (String, String) -> Unit,
    uiState: StudyNotesUiState,
    textState: MutableState<String?>,
    model: StudyNotesViewModel,
    flagState: MutableState<Boolean>,
    scope: CoroutineScope,
    index: Int,
    list: List<Pair<String, List<String>>>,
    fieldState: MutableState<String>,
    requester: FocusRequester
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Arguments follow studyNoteDetailItems' own parameter order, not this function's.
        studyNoteDetailItems(
            list, note, uiState, scope, listState, index, fieldState, function,
            textState, model, flagState, requester
        )
    }
}

/**
 * Draws the menu button with its dropdown, plus the ask button. menuExpanded opens and closes the
 * dropdown, title is the rename field's state, and pendingAction receives the dialog keys that
 * StudyNoteDetail turns into dialogs. Copy runs at once with the saved note text. The send entry
 * needs both no busy work and no dirty draft. Rename appears only for summary notes and course
 * editing only for recording notes. Review toggling calls the view model directly with the
 * opposite of the current flag.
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
    fun setPendingAction(value: String) { pendingAction.value = value }

    // The Box anchors the dropdown menu to the button it drops from.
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
                    onCopy("学習ノート", note.copyText())
                },
            )
            // Matches the send dialog's enable condition, so a note with an unsaved memo draft
            // cannot be sent from either place.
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
            // Before the dialog opens, the title field is refilled from the saved title. Text
            // typed earlier and then cancelled does not reappear.
            if (note.isSummaryNote()) {
                DropdownMenuItem(
                    text = { Text("タイトル編集") },
                    enabled = !uiState.busy,
                    onClick = { setMenuOpen(false); setTitle(note.lessonTitle); setPendingAction("title") },
                )
            }
            if (note.isRecordingNote()) {
                DropdownMenuItem(
                    text = { Text("講義メタ編集") },
                    enabled = !uiState.busy,
                    onClick = { setMenuOpen(false); setPendingAction("course") },
                )
            }
            // A plain status line inside the menu that cannot be clicked. It shows whether the
            // note's audio has been deleted or is still stored temporarily.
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
                // Both calls run in order inside one coroutine. The focus request happens only
                // after the scroll animation finishes and the memo item, which holds this
                // requester, is in view.
                listState.animateScrollToItem(itemIndex)
                askFocusRequester.requestFocus()
            }
        },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !uiState.busy,
    ) { Text("質問する") }
}

// 確認待ちの操作として key を選ぶ（該当するダイアログが開く）。
private fun selectSection(selection: MutableState<String?>, key: String) {
    selection.value = key
}

// 自分メモの下書きをコピーする。下書きが無ければ空文字を渡す。
private fun copyMemoDraft(onCopy: (String, String) -> Unit, uiState: StudyNotesUiState) {
    onCopy("自分メモ", uiState.draft?.text ?: "")
}

// 確認待ちの操作を解除してから PC へ送る。
private fun confirmSendToPc(model: StudyNotesViewModel, note: StudyNote, pendingAction: MutableState<String?>) {
    // Clearing the key closes the confirmation dialog in the same step that starts the send.
    pendingAction.value = null
    model.sendToPc(note)
}

@Composable
private fun studyNoteTitleField(
    titleState: MutableState<String>,
): Unit {
    // Each keystroke goes straight into the shared title state. Cancelling the dialog leaves the
    // edited text in that state, but the menu refills it before the next rename.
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

/**
 * The minimum touch height for the full-screen button. It equals the 48.dp literal used on the
 * other buttons in this file.
 */
private val StudyNoteDetailTouchTarget = 48.dp

/**
 * Shows text clipped to collapsedLines with an ellipsis, a heading whose copy action sends the
 * whole text, and a full-screen reader. The reader is offered only when layout reports that the
 * text overflowed.
 */
@Composable
internal fun NoteTextSection(
    title: String,
    text: String,
    copy: (String, String) -> Unit,
    collapsedLines: Int = 4,
) {
    // Keyed on title and text, so new content starts with the reader closed. Being saveable, an
    // open reader stays open across configuration changes.
    val fullscreen = rememberSaveable(title, text) { mutableStateOf(false) }
    // Starts false and is set on every text layout. The full-screen button therefore appears only
    // after the first layout reports overflow, for example a summary longer than its 6 collapsed
    // lines.
    val overflowing = remember(text) { mutableStateOf(false) }
    NoteCard {
        StudyNoteSectionHeading(title, { copy(title, text) })
        SelectionContainer {
            Text(
                text = text,
                maxLines = collapsedLines,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                onTextLayout = { result -> overflowing.value = result.hasVisualOverflow },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Offer the full-screen view only when the text was actually clipped.
        if (overflowing.value) {
            TextButton(
                onClick = { fullscreen.value = true },
                modifier = Modifier.heightIn(min = StudyNoteDetailTouchTarget),
            ) { Text("全画面で読む") }
        }
    }
    // The reader is a separate dialog composed next to the card. Closing it only resets the flag,
    // and copying copies the same title and text as the heading.
    if (fullscreen.value) {
        StudyNoteFullText(
            title,
            text,
            { fullscreen.value = false },
            { copy(title, text) },
        )
    }
}

/**
 * The shared container for every card on this screen: a full-width column with 8dp between its
 * children.
 */
@Composable
fun NoteCard(content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
    }
}

// Full-screen dialog showing the whole note text with close and copy actions.
@Composable
fun StudyNoteFullText(
    title: String,
    text: String,
    onClose: () -> Unit,
    onCopy: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the surface fill the width instead of taking the
    // platform's default dialog width. Its height is capped at 94% of the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        PelbeNixDialogSystemBars()
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .safeDrawingPadding()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            shape = pelbeNixShape(16),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("閉じる") }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                // weight(1f) gives the scrolling body only the space left between the header row
                // and the copy action, so those two stay fixed while the text scrolls. The test
                // tag lets UI tests find this body.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("study-fulltext-body")
                        .padding(vertical = 16.dp),
                ) {
                    SelectionContainer {
                        StudyNoteReadingText(text)
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                AppAction(
                    text = "全文をコピー",
                    onClick = onCopy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
        }
    }
}

/**
 * A titled list card. When items exist, the heading copies them all as a bullet list. When there
 * are none, it shows a divider, a plain title and emptyText, which is blank by default. Lists
 * longer than three items can be expanded with a toggle.
 */
@Composable
internal fun NoteListSection(
    title: String,
    items: List<String>,
    copy: (String, String) -> Unit,
    emptyText: String = ""
) {
    // Keyed by title and saveable, so each section remembers its expanded state separately.
    val expanded = rememberSaveable(title) { mutableStateOf(false) }
    val preview = 3
    NoteCard {
        if (items.isNotEmpty()) {
            // Remembered on copy, title and items, so the heading gets a new lambda only when one
            // of those changes. For example, items ["a", "b"] copy as "・a\n・b".
            val copySection = remember(copy, title, items) {
                {
                    copy(title, items.joinToString("\n") { "・$it" })
                }
            }
            StudyNoteSectionHeading(
                title = title,
                onCopy = copySection
            )
        } else {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))
            Text(
                title,
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        if (items.isEmpty()) {
            Text(
                text = emptyText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Only these titles use the reading layout, where an item with a line break shows its
        // first line as a heading.
        val longBody = setOf(
            "セクション別要約",
            "重要語句",
            "レポートに使える視点",
            "課題・提出物チェック"
        ).contains(title)
        SelectionContainer {
            NoteListItems(
                items = items,
                expanded = expanded,
                showReading = longBody
            )
        }
        // Must agree with the take(3) in NoteListItems. The toggle appears only when collapsing
        // actually hides items.
        if (items.size > preview) {
            val toggleExpand = remember(expanded) {
                { expanded.value = !expanded.value }
            }
            TextButton(
                onClick = toggleExpand,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Icon(
                    imageVector = if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null
                )
                Spacer(Modifier.width(8.dp))
                // With 5 items, the collapsed label reads "続きを表示（全5件）".
                Text(if (expanded.value) "一部だけ表示" else "続きを表示（全${items.size}件）")
            }
        }
    }
}

// Fills the note detail list: metadata, summary, sections, assignments, memo, report, transcript and delete.
private fun LazyListScope.studyNoteDetailItems(
    sections: List<Pair<String, List<String>>>,
    note: StudyNote,
    uiState: StudyNotesUiState,
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
    editingMetaTitle: MutableState<String>,
    onOpenSection: (String, String) -> Unit,
    selection: MutableState<String?>,
    viewModel: StudyNotesViewModel,
    isMemoEditing: MutableState<Boolean>,
    memoTextFieldFocusRequester: FocusRequester,
) {
    // The header card holds the cleaned title, the meta line (course, time, kind, review state),
    // the action row, and a note that copy and send use the saved content.
    item(key = "metadata") {
        NoteCard {
            Text(
                text = cleanLabel(note.lessonTitle),
                style = MaterialTheme.typography.titleLarge,
            )
            val courseName = note.courseName
            val info = buildString {
                // A blank course name is shown as "未分類".
                append(cleanLabel(if (courseName.isBlank()) "未分類" else courseName))
                append("\n")
                append(formatTime(note.createdAt))
                append(" · ")
                append(note.noteKindLabel())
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
                // Arguments map by position onto different names: isMemoEditing becomes
                // menuExpanded, editingMetaTitle becomes title, selection becomes pendingAction,
                // onOpenSection becomes onCopy, and index becomes the scroll target.
                StudyNoteActionsRow(
                    note,
                    uiState,
                    onOpenSection,
                    memoTextFieldFocusRequester,
                    listState,
                    index,
                    viewModel,
                    scope,
                    isMemoEditing,
                    editingMetaTitle,
                    selection,
                )
            }
            val draft = uiState.draft
            if (draft != null && draft.dirty) {
                Text(
                    text = "全文コピー・PC送信には保存済みの内容を使います。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // A blank summary is replaced by placeholder text, and that placeholder is what the heading's
    // copy action copies.
    item(key = "summary") {
        NoteTextSection(
            title = "要約",
            text = note.shortSummary.takeUnless { it.isBlank() } ?: "要約はまだありません。",
            copy = onOpenSection,
            collapsedLines = 6,
        )
    }
    // The keys take the form "section:" followed by the section title. They stay unique because
    // the section titles are distinct literals, and LazyColumn requires unique keys.
    items(sections, key = { "section:" + it.first }) { section ->
        NoteListSection(
            title = section.first,
            items = section.second,
            copy = onOpenSection,
        )
    }
    // Unlike the summary sections, the assignments row is always present. When nothing is parsed
    // it shows its empty text.
    item(key = "assignments") {
        NoteListSection(
            title = "課題・提出物チェック",
            items = jsonItems(note.assignmentsJson, "title"),
            copy = onOpenSection,
            emptyText = "課題や締切の記載は見つかりませんでした。",
        )
    }
    item(key = "memo") {
        NoteCard {
            Text(
                text = "自分メモ",
                style = MaterialTheme.typography.titleMedium,
            )
            // Shows the draft text, or an empty field when there is no draft. Each edit goes to
            // viewModel.memo, and the remembered reference stays the same across recompositions.
            // The field is disabled while busy.
            OutlinedTextField(
                value = uiState.draft?.text.orEmpty(),
                onValueChange = remember(viewModel) { viewModel::memo },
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
                // Saving is possible only while the draft is dirty and no other work is running.
                AppAction(
                    "メモを保存",
                    remember(viewModel) { { viewModel.saveMemo() } },
                    primary = true,
                    enabled = uiState.draft?.dirty == true && !uiState.busy,
                )
                // Keyed on uiState, so the lambda is rebuilt on each state change. Otherwise it
                // would keep copying the draft text it captured first.
                AppAction(
                    "メモをコピー",
                    remember(onOpenSection, uiState) { { copyMemoDraft(onOpenSection, uiState) } },
                )
            }
        }
    }
    item(key = "report") {
        // An existing pack is shown as a clipped text section. Otherwise the card offers creation,
        // which opens the "report" dialog rather than generating right away.
        if (!note.reportMaterialPack.isBlank()) {
            NoteTextSection(
                title = "レポート素材パック",
                text = note.reportMaterialPack,
                copy = onOpenSection,
            )
        } else {
            NoteCard {
                Text(
                    text = "レポート素材パック",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("要約から、授業テーマ・論点・具体例・要確認ポイントを整理します。")
                AppAction(
                    "素材パックを作成",
                    remember(selection) { { selectSection(selection, "report") } },
                    symbol = UiSymbol.Edit,
                    enabled = !uiState.generating && !uiState.busy,
                )
            }
        }
    }
    // The transcript row exists only for a non-blank transcript. The rows after the memo may
    // shift, but the memo index used for scrolling does not.
    if (!note.transcript.isBlank()) {
        item(key = "transcript") {
            val transcript = note.transcript
            // Falls back to the raw transcript when deduplication produces only blank text.
            val readableTranscript = remember(transcript) {
                deduplicateTranscriptText(note.transcript).takeIf { it.isNotBlank() } ?: note.transcript
            }
            NoteTextSection(
                title = "文字起こし全文",
                text = readableTranscript,
                copy = onOpenSection,
            )
        }
    }
    // Only opens the confirmation dialog. Deletion runs from that dialog's confirm button.
    item(key = "delete") {
        TextButton(
            onClick = remember(selection) { { selectSection(selection, "delete") } },
            enabled = !uiState.busy && !uiState.generating,
        ) {
            Text("このノートを削除")
        }
    }
}

// This excerpt holds part of the study note detail screen: the title, clear and
// cancel buttons, the course list, the thinking-level section and the generate button.
@Composable
private fun TitleButton(model: StudyNotesViewModel, note: StudyNote, title: MutableState<String>, dialog: MutableState<String?>) =
    TextButton({ model.title(note, title.value); dialog.value = null }) { Text("変更") }

/**
 * Closes the course dialog by clearing the key, without calling the view model, so the course
 * stays unchanged.
 */
@Composable
private fun ClearButton(text: MutableState<String?>) = TextButton({ text.value = null }) { Text("解除") }

/**
 * Each course is a full-width button that assigns that course to the note and then closes the
 * dialog. An empty course list shows a message instead.
 */
@Composable
private fun CourseList(state: StudyNotesUiState, model: StudyNotesViewModel, note: StudyNote, dialog: MutableState<String?>) {
    // Long course lists stay within a 360dp scrollable viewport instead of growing without bound.
    Column(
        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.courses.isEmpty()) Text("選択できる科目はありません。")
        state.courses.forEach { course ->
            TextButton({ model.course(note, course); dialog.value = null }, Modifier.fillMaxWidth()) { Text(course) }
        }
    }
}

/**
 * Clears the dialog key, which closes whichever dialog is showing it.
 */
@Composable
private fun CancelButton(text: MutableState<String?>) =
    TextButton({ text.value = null }) { Text("取消") }

/**
 * The selector receives the active flag and the model label. A choice writes straight into the
 * level state that GenerateButton later reads.
 */
@Composable
private fun ThinkingSection(snapshot: PremiumCapabilitySnapshot, level: MutableState<AiThinkingLevel>) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("このノートの要約をAIへ送信して作成します。完成後は内容を確認してから利用してください。")
    AiThinkingLevelSelector(level.value, snapshot.active, onSelect = { level.value = it }, modelLabel = snapshot.modelLabel)
}

/**
 * Closes the dialog first, then asks for a report. The selected level is passed through
 * clampForPlan with the active flag, and its apiValue is sent.
 */
@Composable
private fun GenerateButton(text: MutableState<String?>, model: StudyNotesViewModel, note: StudyNote, snapshot: PremiumCapabilitySnapshot, level: MutableState<AiThinkingLevel>) =
    TextButton({ text.value = null; model.generateReport(note, level.value.clampForPlan(snapshot.active).apiValue) }) { Text("作成") }

// Collapsed lists show only the first three items. With showReading, an item containing a line
// break is drawn as a medium-weight heading (first line) followed by the rest as reading text;
// every other item is drawn as a bulleted row.
@Composable
private fun NoteListItems(items: List<String>, expanded: MutableState<Boolean>, showReading: Boolean) {
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
        // The limit of 3 must match preview in NoteListSection, which decides whether the expand
        // toggle is shown.
        val visible = if (expanded.value) items else items.take(3)
        for (item in visible) {
            // The item is split at its first line break. For example, "Term\nmeaning\nmore" shows
            // "Term" as the heading and "meaning\nmore" as the reading text.
            if (showReading && item.contains('\n')) {
                androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                    Text(item.substringBefore('\n'), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    StudyNoteReadingText(item.substringAfter('\n'))
                }
            } else {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "•",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.alignByBaseline()
                    )
                    // Baseline alignment keeps the bullet level with the first line of the item's
                    // text. The text takes the remaining width.
                    StudyNoteReadingText(item, modifier = Modifier.weight(1f).alignByBaseline())
                }
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NoteListToggleLabel(items: List<String>, expanded: MutableState<Boolean>) {
    // The label depends on expanded. For example, a collapsed list of 7 items reads "すべて開く（7件）".
    Text(if (expanded.value) "閉じる" else "すべて開く（${items.size}件）")
}

private fun setFirstTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setSecondTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setThinkingLevelState(state: MutableState<AiThinkingLevel>, value: AiThinkingLevel) { state.value = value }
