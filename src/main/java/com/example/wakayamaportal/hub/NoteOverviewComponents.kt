/*
 * Renders the study note library screens with Jetpack Compose: the library home, the course detail
 * header, overview and filter summary cards, course rows and collection suggestion and guide
 * cards. StudyNoteLibraryHome turns course groups into a flat, deduplicated list of entries sorted
 * newest first. It then shows a header row, a lazy list whose body is an empty state, per-course
 * rows or per-entry rows, and two modal bottom sheets. Each sheet is opened by a saveable Boolean
 * state that is also handed to the sheet content, so a sheet row can set it back to false before
 * running the caller's callback. Query, filter and the by-course switch are owned by the caller;
 * these composables only read them and report changes through callbacks.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.PelbeNixSurface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.deskInk
import com.example.wakayamaportal.ui.theme.deskLine
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import com.example.wakayamaportal.ui.theme.portalRed
import com.example.wakayamaportal.ui.theme.semantic

// Study note library home: a header with create and manage actions, the list of notes and
// collections, and the create and manage sheets.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyNoteLibraryHome(
    groups: List<StudyNoteCourseGroup>,
    query: String,
    filter: StudyNoteFilter,
    byCourse: Boolean,
    listState: LazyListState,
    onQuery: (String) -> Unit,
    onFilter: (StudyNoteFilter) -> Unit,
    onByCourse: (Boolean) -> Unit,
    onOpenNote: (String) -> Unit,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    onOpenCourse: (String) -> Unit,
    onRecord: () -> Unit,
    onSavedRecordings: () -> Unit,
    onReport: () -> Unit,
    onReview: () -> Unit,
    onAll: () -> Unit,
    onRecordingSettings: () -> Unit,
    visibilityControls: @Composable () -> Unit,
    hiddenCourseCount: Int = 0,
    onEditVisibility: (() -> Unit)? = null,
    workStatus: String? = null,
    onWorkStatus: () -> Unit = onSavedRecordings,
    modifier: Modifier = Modifier
) {
    // Hub theme colors are read once here and passed down as a parameter to the header item, the
    // sheets and the entry rows.
    val colors = LocalHubTheme.current
    // rememberSaveable keeps the create sheet's open flag across configuration changes and
    // saved-state restore. The MutableState object itself also goes to StudyNoteSheetContent, so a
    // sheet row can close the sheet.
    val showCreateState = rememberSaveable { mutableStateOf(false) }
    // The delegated var and the state passed to the sheet are one holder: this function writes
    // showCreate = true, and the sheet content writes sheetState.value = false.
    var showCreate by showCreateState
    // Same pattern for the manage sheet. This holder reaches studyNoteLibraryHomeSheetContent as
    // showArchiveMenu.
    val showManageState = rememberSaveable { mutableStateOf(false) }
    var showManage by showManageState
    // The filter dropdown flag stays a raw MutableState because NoteLibraryItemContent must both
    // set it from the filter control and clear it on dismiss or on a selection.
    val filterMenuOpen = rememberSaveable { mutableStateOf(false) }
    // This order is the row order in the filter menu.
    val filters = listOf(
        StudyNoteFilter.ALL to "すべて",
        StudyNoteFilter.UNREVIEWED to "未復習",
        StudyNoteFilter.COLLECTIONS to "まとめ",
        StudyNoteFilter.NOTES to "単体ノート"
    )
    // The when in StudyNoteFilterSummary needs no else branch over these same four values, so
    // every filter has a pair here and first finds one. Example: filter UNREVIEWED yields the
    // label 未復習.
    val selectedFilterLabel = filters.first { it.first == filter }.second
    // One entry per note or collection, newest first.
    val allEntries =
        groups.flatMap { group ->
            val singleEntries = group.notes.map { note ->
                NoteLibraryEntry(
                    key = "note:${note.id}",
                    title = note.lessonTitle.ifBlank { note.pageTitle }.ifBlank { "無題のノート" },
                    course = group.title,
                    updatedAt = maxOf(note.updatedAt, note.createdAt),
                    reviewed = note.isReviewed,
                    preview = note.shortSummary.ifBlank { note.userMemo },
                    note = note
                )
            }
            // Collections are keyed with a collection: prefix, so a note and a collection that
            // share an id still get distinct keys. The preview counts noteIds; for example, 3 ids
            // give 3件のノートをまとめています.
            val collectionEntries = group.collections.map { collection ->
                NoteLibraryEntry(
                    key = "collection:${collection.id}",
                    title = collection.title.ifBlank { "授業回まとめ" },
                    course = group.title,
                    updatedAt = maxOf(collection.updatedAt, collection.createdAt),
                    reviewed = collection.isReviewed,
                    preview = "${collection.noteIds.size}件のノートをまとめています",
                    collection = collection
                )
            }
            // Within a group, notes come before collections. distinctBy keeps the first entry per
            // key, so a note listed in two groups appears once with the first group's title as its
            // course. sortedByDescending is stable, so entries with equal updatedAt keep this
            // order.
            singleEntries + collectionEntries
        }.distinctBy { it.key }.sortedByDescending { it.updatedAt }
    // The column fills the screen, draws the themed backdrop and pads below the status bar. The
    // list below gets all height left after the header row through weight(1f).
    Column(
        modifier = modifier
            .fillMaxSize()
            .pelbeNixBackdrop(colors)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header row is at least 56dp tall. The title takes the free width, followed by the
        // create action and the manage icon button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title only the width left after the two actions, so the actions
            // keep their natural size.
            PlainHeader(
                title = "ノート",
                subtitle = "",
                modifier = Modifier.weight(1f)
            )
            // Sets the saveable flag; the create sheet further down is composed only while that
            // flag is true.
            AppAction(
                text = "作成",
                onClick = { showCreate = true },
                symbol = UiSymbol.Plus,
                primary = true
            )
            // 48dp matches the Material minimum touch target. The content description names the
            // action because the button shows only an icon.
            IconButton(
                onClick = { showManage = true },
                modifier = Modifier.size(48.dp).semantics { contentDescription = "ノートの表示・管理" }
            ) {
                AppIcon(UiSymbol.Settings, Modifier.size(20.dp))
            }
        }
        // The list uses the caller's listState, so its scroll position lasts as long as the caller
        // keeps that state. The 24dp bottom padding plus the trailing 18dp spacer leave room after
        // the last row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            content = {
                // ノートは検索→絞り込み→一覧を先に見せる。録音は作成シートへ集約し、最下部への余計な固定面を置かない。
                item {
                    // A running or failed recording summary shows its status above the list, with
                    // a link to the recording history (onWorkStatus, onSavedRecordings by default).
                    NoteLibraryItemContent(
                        folderHomeTitle = workStatus,
                        query = query,
                        onQueryChange = onQuery,
                        isCategorySelected = byCourse,
                        onSegmentChange = onByCourse,
                        filter = filter,
                        menuOpen = filterMenuOpen,
                        filterLabel = selectedFilterLabel,
                        filterOptions = filters,
                        onFilterSelected = onFilter,
                        colors = colors,
                        onHistoryClick = onWorkStatus
                    )
                }
                when {
                    // The empty check uses allEntries even in by-course mode, so groups holding no
                    // notes or collections show the empty message instead of course rows.
                    allEntries.isEmpty() -> noteLibraryEmptyItem(query, filter, onQuery, onFilter)
                    // Course rows come from groups, not the deduplicated entries. A note shared by
                    // two groups is counted in both rows.
                    byCourse ->
                        items(count = groups.size, contentType = StudyNoteLibraryHomeItemKey) { index ->
                            StudyNoteCourseItem(index, groups) { group -> onOpenCourse(group.title) }
                        }
                    // Each entry carries either a note or a collection. The click opens the note
                    // when present, otherwise the collection.
                    else ->
                        items(count = allEntries.size, key = { allEntries[it].key }, contentType = StudyNoteLibraryHomeItemKey) { index ->
                            StudyNoteLibraryEntryItem(index, allEntries, colors, allEntries, onOpenNote, onOpenCollection)
                        }
                }
                item {
                    // This trailing spacer item is added after every body variant, the empty state
                    // included.
                    Spacer(Modifier.height(18.dp))
                }
            }
        )
    }

    // rememberModalBottomSheetState is called inside the if, so each opening creates a fresh sheet
    // state and closing discards it.
    if (showCreate) {
        // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
        // stopping half way.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe, back press or scrim tap only clears the flag; none of the caller's callbacks
        // runs on dismissal.
        ModalBottomSheet(
            onDismissRequest = {
                showCreate = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // The three create rows map to onRecord, to onSavedRecordings (the import row) and to
            // onReport (the text note row). The flag is passed along so each row closes the sheet
            // first.
            StudyNoteSheetContent(colors, showCreateState, onRecord, onSavedRecordings, onReport)
        }
    }

    // Same pattern as the create sheet, driven by the manage flag; this sheet gets its own fresh
    // state each time it opens.
    if (showManage) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showManage = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Caller-supplied controls sit between the subject row and the navigation rows.
            studyNoteLibraryHomeSheetContent(
                onManageSubjects = onEditVisibility,
                archiveNoteContent = visibilityControls,
                showArchiveMenu = showManageState,
                onOpenRetrievalSelection = onReview,
                onOpenNotes = onAll,
                onOpenRecordings = onSavedRecordings,
                onOpenRecordingPreferences = onRecordingSettings,
                hiddenSubjectCount = hiddenCourseCount,
                colors = colors,
            )
        }
    }
}

// Header item of the study note library list: search field, recent/by-subject switch,
// filter menu and, when a folder home title is present, the history action.
@Composable
private fun LazyItemScope.NoteLibraryItemContent(
    folderHomeTitle: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    isCategorySelected: Boolean,
    onSegmentChange: (Boolean) -> Unit,
    filter: StudyNoteFilter,
    menuOpen: MutableState<Boolean>,
    filterLabel: String,
    filterOptions: List<Pair<StudyNoteFilter, String>>,
    onFilterSelected: (StudyNoteFilter) -> Unit,
    colors: PelbeNixThemeColors,
    onHistoryClick: () -> Unit
) {
    // The bottom padding separates this header item from the first list row. The 8dp spacing
    // applies between the search field, the control row and the history card.
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The field shows query and forwards each edit to onQueryChange, so the caller must feed
        // the new text back in or typing has no visible effect.
        AppSearchField(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = "ノートを検索",
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "ノートを検索" }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Index 1 is the by-subject segment: choosing index 1 reports true and index 0 reports
            // false. Example: isCategorySelected false highlights 最近.
            AppSegmentedControl(
                labels = listOf("最近", "科目別"),
                selectedIndex = if (isCategorySelected) 1 else 0,
                onSelected = { onSegmentChange(it == 1) },
                modifier = Modifier.weight(1f)
            )
            // The Box anchors the DropdownMenu to the filter control, so the menu opens from its
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                // With no filter active only an icon shows. Any other filter shows a labelled
                // action with the filter's name, so the active filter stays visible in the bar.
                if (filter == StudyNoteFilter.ALL) {
                    IconButton(
                        onClick = { menuOpen.value = true },
                        modifier = Modifier
                            .size(48.dp)
                            .semantics {
                                // Screen readers hear the action name with the current filter as
                                // state, for example ノートの絞り込み with the state すべて.
                                contentDescription = "ノートの絞り込み"
                                stateDescription = filterLabel
                            }
                    ) { AppIcon(UiSymbol.Filter) }
                } else {
                    // Both branches set the same flag on click, so the icon and the labelled
                    // action open the same menu.
                    AppAction(
                        text = filterLabel,
                        onClick = { menuOpen.value = true },
                        symbol = UiSymbol.Filter,
                        modifier = Modifier.semantics {
                            contentDescription = "ノートの絞り込み"
                            stateDescription = filterLabel
                        }
                    )
                }
                // The menu's visibility follows menuOpen, which the home keeps with
                // rememberSaveable, so an open menu stays open after a configuration change.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false }
                ) {
                    // Rows follow the order of filterOptions. Only the row equal to the current
                    // filter gets the check icon and the selected semantics. A tap reports the
                    // option first and then closes the menu.
                    filterOptions.forEach { (option, label) ->
                        DropdownMenuItem(
                            text = { Text(label, fontSize = 16.sp, lineHeight = 22.sp) },
                            onClick = {
                                onFilterSelected(option)
                                menuOpen.value = false
                            },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .semantics { selected = filter == option },
                            trailingIcon = {
                                if (filter == option) {
                                    AppIcon(UiSymbol.Check, modifier = Modifier.size(20.dp))
                                }
                            }
                        )
                    }
                }
            }
        }
        // The history card shows whenever folderHomeTitle is non-null. An empty string still shows
        // the card, with an empty title.
        folderHomeTitle?.let { title ->
            Surface(
                modifier = Modifier.padding(bottom = 12.dp),
                shape = pelbeNixShape(12),
                color = colors.primary.copy(alpha = 0.07f)
            ) {
                // The status text itself is the row title, and the subtitle always points to the
                // recording and processing history.
                NoteLibraryAction(
                    title = title,
                    subtitle = "録音・処理履歴を確認",
                    symbol = UiSymbol.Clock,
                    onClick = onHistoryClick
                )
            }
        }
    }
}

// Empty-library items of the study note library home and the content
// of the study note bottom sheet.

// Empty state whose action clears the search query and resets the filter.
internal fun LazyListScope.noteLibraryEmptyItem(
    message: String,
    filter: StudyNoteFilter,
    onQueryChange: (String) -> Unit,
    onFilterChange: (StudyNoteFilter) -> Unit
) {
    // The home passes its current query as message, and NoteLibraryEmpty reads it as its query to
    // tell whether any criteria are set. The reset runs two separate callbacks: it clears the
    // query first, then sets the filter to ALL.
    item { NoteLibraryEmpty(message, filter) { onQueryChange(""); onFilterChange(StudyNoteFilter.ALL) } }
}

// Empty state whose action clears the search query and resets the filter.
internal fun LazyListScope.noteLibraryEmptyListItem(
    message: String,
    filter: StudyNoteFilter,
    onQueryChange: (String) -> Unit,
    onFilterChange: (StudyNoteFilter) -> Unit
) {
    // Builds the same item with the same reset order as noteLibraryEmptyItem.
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
    // The content scrolls vertically, so all three rows stay reachable on short screens. The 24dp
    // bottom padding keeps the last row away from the sheet edge.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        Text("ノートを作成", modifier = Modifier.padding(bottom = 12.dp), color = colors.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        // The record row uses the CRITICAL tone, which sets its icon tint through actionColors;
        // the other two rows use INFO.
        NoteLibraryAction("録音する", "授業を録音してノートに残す", UiSymbol.Mic, ActionTone.CRITICAL) { sheetState.value = false; onRecord() }
        HorizontalDivider(color = colors.border)
        // onImport is wired by the home to onSavedRecordings, the same destination as the
        // recording history row in the manage sheet.
        NoteLibraryAction("保存した録音を要約", "保存音声から文字起こし・要約", UiSymbol.Folder, ActionTone.INFO) { sheetState.value = false; onImport() }
        HorizontalDivider(color = colors.border)
        // onTextNote is wired by the home to onReport.
        NoteLibraryAction("メモからレポート", "箇条書きを下書きに整える", UiSymbol.Edit, ActionTone.INFO) { sheetState.value = false; onTextNote() }
    }
}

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
    // The column scrolls vertically because the caller-supplied content decides part of the
    // sheet's height.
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
        // The subject row shows only when a callback is supplied. Its subtitle names the hidden
        // count only when the count is positive; for example, 3 gives 非表示 3 科目 · 科目ごとにオン/オフ, while
        // 0 or a negative count gives the plain text.
        if (onManageSubjects != null) {
            NoteLibraryAction(
                title = "表示する科目",
                subtitle = if (hiddenSubjectCount > 0) {
                    "非表示 $hiddenSubjectCount 科目 · 科目ごとにオン/オフ"
                } else {
                    "科目ごとに表示をオン/オフ"
                },
                symbol = UiSymbol.Filter,
                onClick = { showArchiveMenu.value = false; onManageSubjects() },
            )
        }
        // The caller's composable gets no reference to showArchiveMenu, so this function does not
        // close the sheet for taps inside it.
        archiveNoteContent()
        // This is the only row here that overrides the default INFO tone, using POSITIVE with a
        // check icon.
        val cTagSymbolIcon = UiSymbol.Check
        val cTagSymbolTone = ActionTone.POSITIVE
        NoteLibraryAction(
            title = "復習・並び替え",
            subtitle = "古い順や復習状態から探す",
            symbol = cTagSymbolIcon,
            tone = cTagSymbolTone,
            onClick = { showArchiveMenu.value = false; onOpenRetrievalSelection() },
        )
        NoteLibraryAction(
            title = "詳細なノート一覧",
            subtitle = "科目・タイトル・要約・メモで絞り込む",
            symbol = UiSymbol.Note,
            onClick = { showArchiveMenu.value = false; onOpenNotes() },
        )
        // The home wires this row and the create sheet's import row to the same onSavedRecordings
        // callback.
        NoteLibraryAction(
            title = "録音・処理履歴",
            subtitle = "保存音声や要約の状態を確認",
            symbol = UiSymbol.Clock,
            onClick = { showArchiveMenu.value = false; onOpenRecordings() },
        )
        // Like every fixed row in this sheet, it clears the flag before calling out, so the sheet
        // is already closing when the destination opens.
        NoteLibraryAction(
            title = "録音の保存設定",
            subtitle = "保存期間と使用容量を確認",
            symbol = UiSymbol.Settings,
            onClick = { showArchiveMenu.value = false; onOpenRecordingPreferences() },
        )
    }
}

/**
 * A full-width row, at least 76dp tall, with a tinted icon, a title over a muted subtitle and a
 * trailing chevron. The whole row is one click target announced with the Button role, and tone
 * only decides the icon tint.
 */
@Composable
private fun NoteLibraryAction(title: String, subtitle: String, symbol: UiSymbol, tone: ActionTone = ActionTone.INFO, onClick: () -> Unit) {
    val c = localHubTheme.current
    Row(Modifier.fillMaxWidth().heightIn(min = 76.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the first color of the pair that actionColors returns is used here, as the icon
        // tint.
        AppIcon(symbol, Modifier.size(24.dp), actionColors(c, tone).first)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Medium, color = c.primary, fontSize = 16.sp, lineHeight = 22.sp)
            Text(subtitle, color = c.muted, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // The chevron uses the muted color whatever the tone, so only the leading icon shows the
        // row's tone.
        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), c.muted)
    }
}

/**
 * Puts the same body either on a card surface for the desk theme or in a plain padded column
 * otherwise. It counts as filtered when the query has non-blank text or the filter is not ALL; for
 * example, the query "  " with ALL is not filtered.
 */
@Composable
private fun NoteLibraryEmpty(query: String, filter: StudyNoteFilter, onReset: () -> Unit) {
    val c = localHubTheme.current
    val filtered = query.isNotBlank() || filter != StudyNoteFilter.ALL
    // Shared content for both layouts.
    val content: @Composable () -> Unit = {
        NoteLibraryEmptyBody(c, filtered, onReset)
    }
    // isDesk(c) chooses the container here, and the body checks colors.isDesk again for its own
    // padding.
    if (isDesk(c)) {
        PelbeNixSurface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.surface,
            shape = pelbeNixShape(12)
        ) {
            content()
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

// Body shown when the note library has no notes to list; when a filter is active it
// offers an action to clear it.
@Composable
private fun NoteLibraryEmptyBody(
    colors: PelbeNixThemeColors,
    filtered: Boolean,
    onClearFilter: () -> Unit,
) {
    // Padding is 16dp inside the desk card and 4dp in the plain column, which already adds 12dp
    // vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(if (colors.isDesk) 16.dp else 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Filtered and unfiltered states get different title and body text; only the filtered
        // state offers the clearing action.
        val title = if (filtered) "条件に合うノートはありません" else "保存したノートがここに並びます"
        Text(text = title, color = colors.primary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 24.sp)
        val body = if (filtered) "検索語や絞り込みを変えてみてください。" else "「作成」から、録音やメモで始められます。"
        Text(text = body, color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
        if (filtered) {
            AppAction(
                text = "絞り込みを解除",
                symbol = UiSymbol.Close,
                onClick = onClearFilter,
            )
        }
    }
}

// Places the given composable slot.
@Composable
private fun NoteLibraryEmptySlot(content: @Composable () -> Unit) {
    content()
}

// Header of the study-note course detail screen: a back button, an options menu,
// the course title and the saved-note count line.
@Composable
fun StudyNoteCourseDetailHeader(title: String, count: Int, onBack: () -> Unit, onOpenAll: () -> Unit, onHide: (() -> Unit)? = null) {
    // Plain remember, not rememberSaveable, so this menu closes after a configuration change,
    // unlike the filter menu on the library home.
    val menuExpanded = remember { mutableStateOf(false) }
    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The back action is labelled with the list screen it returns to.
            AppAction(text = "ノート一覧", onClick = onBack, symbol = UiSymbol.Back)
            Spacer(modifier = Modifier.weight(1f))
            // The Box anchors the dropdown to the more button.
            Box(Modifier) {
                IconButton(
                    onClick = { menuExpanded.value = true },
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "この科目の操作" },
                ) {
                    // contentDescription is null because the IconButton's semantics already name
                    // the action, so screen readers do not hear it twice.
                    Icon(
                        imageVector = appActionImageVector(UiSymbol.More),
                        contentDescription = null,
                        tint = LocalHubTheme.current.muted,
                        modifier = Modifier.size(18.dp),
                    )
                }
                // The menu items close the menu themselves; this dismiss handler covers taps
                // outside the menu and the back press.
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false },) {
                    StudyNoteCourseDetailHeaderItems(onOpenAll, onHide, menuExpanded)
                }
            }
        }
        val color = LocalHubTheme.current.primary
        Text(
            text = title,
            modifier = Modifier.padding(top = 8.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        // The count comes from the caller unchanged; for example, 5 gives 保存済みノート 5 件.
        val str = "保存済みノート $count 件"
        val muted = LocalHubTheme.current.muted
        Text(
            text = str,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            color = muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

// Dropdown items of the course detail header menu; each closes the menu before running its action.
@Composable
private fun ColumnScope.StudyNoteCourseDetailHeaderItems(
    onFirstClick: () -> Unit,
    onSecondClick: (() -> Unit)?,
    expanded: MutableState<Boolean>
) {
    // Keyed on onFirstClick, so the wrapper is rebuilt only when the callback instance changes.
    // expanded is not a key; it is the same state object the header keeps in remember.
    val onFirstItemClick = remember(onFirstClick) {
        {
            expanded.value = false
            onFirstClick()
        }
    }
    // The first item always shows, and its 48dp minimum height keeps it a full touch target.
    DropdownMenuItem(
        text = ComposableSingletonsNoteOverviewComponents.openDetailedListText,
        onClick = onFirstItemClick,
        modifier = Modifier.heightIn(min = 48.dp)
    )
    // The hide item appears only when onHide was passed to the header; its wrapper is remembered
    // inside this branch.
    if (onSecondClick != null) {
        val onSecondItemClick = remember(onSecondClick) {
            {
                expanded.value = false
                onSecondClick()
            }
        }
        DropdownMenuItem(
            text = ComposableSingletonsNoteOverviewComponents.hideSubjectText,
            onClick = onSecondItemClick,
            modifier = Modifier.heightIn(min = 48.dp)
        )
    }
}

/**
 * Two rows of two chips that show counts and select a filter. A chip is selected when
 * selectedFilter equals its own filter, so exactly one of the four is highlighted. すべて counts
 * notes plus collections (4 notes and 2 collections give 6), まとめ counts collections and 単体 counts
 * notes.
 */
@Composable
fun StudyNoteOverviewCard(
    notes: List<StudyNote>,
    collections: List<StudyNoteCollection>,
    selectedFilter: StudyNoteFilter,
    onFilterSelected: (StudyNoteFilter) -> Unit
) {
    // Counts notes and collections whose isReviewed is false, as the unreviewed filter lists both;
    // for example, 5 notes with 2 reviewed gives 3.
    val unreviewedCount = notes.count { note -> !note.isReviewed } + collections.count { !it.isReviewed }
    SectionCard(
        title = "ノート概要",
        subtitle = "要約ノートを見返しやすく整理します。"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each click lambda is remembered per onFilterSelected, so a chip receives the same
            // lambda as long as the callback instance stays the same.
            val onAll = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.ALL) }
            }
            SummaryChip(
                title = "すべて",
                value = (notes.size + collections.size).toString(),
                accent = SummaryActionBlue,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.ALL,
                onClick = onAll
            )
            val onUnreviewed = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.UNREVIEWED) }
            }
            SummaryChip(
                title = "未復習",
                value = unreviewedCount.toString(),
                accent = SummaryWeekAmber,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.UNREVIEWED,
                onClick = onUnreviewed
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            val onCollections = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.COLLECTIONS) }
            }
            SummaryChip(
                title = "まとめ",
                value = collections.size.toString(),
                accent = SummaryDoneTeal,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.COLLECTIONS,
                onClick = onCollections
            )
            val onNotes = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.NOTES) }
            }
            SummaryChip(
                title = "単体",
                value = notes.size.toString(),
                accent = portalRed,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.NOTES,
                onClick = onNotes
            )
        }
    }
}

/**
 * Two buttons in a FlowRow, which moves the second button to a new line when the width cannot hold
 * both; the 4dp vertical spacing applies then.
 */
@Composable
fun StudyNoteOverviewActions(
    onOpenAll: () -> Unit,
    onOpenReview: () -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        OutlinedButton(
            onClick = onOpenAll,
            colors = seasideTextButtonColors(),
        ) {
            Text("全ノートを見る")
        }
        TextButton(
            onClick = onOpenReview,
            colors = seasideTextButtonColors(),
        ) {
            Text("未復習だけ復習")
        }
    }
}

/**
 * Shows the active filter with the course count, the query when it has non-blank text, and a reset
 * button when the filter is not ALL or the query is non-blank. Example: NOTES, a blank query and
 * courseCount 3 show 表示：単体ノート · 3科目 and the reset button.
 */
@Composable
fun StudyNoteFilterSummary(
    filter: StudyNoteFilter,
    query: String,
    courseCount: Int,
    onReset: () -> Unit,
) {
    Column {
        // An exhaustive when with no else, so adding a StudyNoteFilter value stops this from
        // compiling until it gets a label; the pair list in the library home has no such check.
        val filterLabel = when (filter) {
            StudyNoteFilter.ALL -> "すべて"
            StudyNoteFilter.UNREVIEWED -> "未復習"
            StudyNoteFilter.COLLECTIONS -> "まとめ"
            StudyNoteFilter.NOTES -> "単体ノート"
        }
        Text(
            "表示：$filterLabel · ${courseCount}科目",
            style = MaterialTheme.typography.bodyMedium,
            color = LocalHubTheme.current.primary,
        )
        if (query.isNotBlank()) {
            Text(
                "検索：$query",
                style = MaterialTheme.typography.bodySmall,
                color = LocalHubTheme.current.muted,
            )
        }
        if (filter != StudyNoteFilter.ALL || query.isNotBlank()) {
            TextButton(
                onClick = onReset,
                colors = seasideTextButtonColors(),
            ) {
                Text("表示をリセット")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * A card for one course group: its title with an open button, the newest entry's title as
 * subtitle, and a count line. When quiet is true the surface is drawn at 65% alpha.
 */
@Composable
fun StudyNoteCourseRow(
    group: StudyNoteCourseGroup,
    quiet: Boolean,
    onClick: () -> Unit,
) {
    val hubColors = LocalHubTheme.current
    // hasEntries hides the count line when the group holds no notes and no collections.
    val hasEntries = group.notes.size + group.collections.size > 0
    // Newest is judged by createdAt here, while the library home sorts entries by the later of
    // updatedAt and createdAt.
    val latestNote = group.notes.maxByOrNull { it.createdAt }
    val latestCollection = group.collections.maxByOrNull { it.createdAt }
    // The newer of the latest collection and the latest note supplies the subtitle
    val subtitle = when {
        // Example: note and collection both created at 100 give the collection's title, since ties
        // go to the collection; a note at 120 gives the note's lessonTitle. With both null the
        // subtitle is null.
        latestCollection == null -> latestNote?.lessonTitle
        latestNote == null -> latestCollection.title
        latestCollection.createdAt >= latestNote.createdAt -> latestCollection.title
        else -> latestNote.lessonTitle
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(12),
        color = if (quiet) MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
        else MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    group.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = hubColors.primary,
                )
                TextButton(onClick = onClick) {
                    Text("開く")
                }
            }
            // A null or blank subtitle shows no line at all, so the row never has an empty gap.
            subtitle?.takeIf { it.isNotBlank() }?.let { lessonTitle ->
                Text(
                    lessonTitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = hubColors.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (hasEntries) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Notes and collections are counted together; for example, 3 notes and 2
                    // collections give 5件 followed by ・まとめ2.
                    Text(
                        "${group.notes.size + group.collections.size}件",
                        style = MaterialTheme.typography.bodySmall,
                        color = hubColors.muted,
                    )
                    if (group.collections.isNotEmpty()) {
                        Text(
                            "・まとめ${group.collections.size}",
                            style = MaterialTheme.typography.bodySmall,
                            color = hubColors.primary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Takes colors from the caller instead of reading localHubTheme. Previews therefore pass the same
 * scheme here as to PelbeNixTheme.
 */
@Composable
internal fun StudyNoteCollectionSuggestionCard(
    suggestion: StudyNoteCollectionSuggestion,
    colors: PelbeNixThemeColors,
    canAdd: Boolean,
    onClick: () -> Unit
) {
    // The container and the border use the success color at 10% and 24% alpha.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(12),
        colors = CardDefaults.cardColors(containerColor = colors.success.copy(alpha = 0.10f)),
        border = BorderStroke(1.dp, colors.success.copy(alpha = 0.24f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // canAdd switches both this label and the button text below between adding to
                    // a collection and creating one.
                    Text(
                        text = if (canAdd) "まとめに追加できるノートがあります" else "まとめ候補があります",
                        color = colors.success,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = suggestion.title,
                        color = colors.primary,
                        style = MaterialTheme.typography.titleSmall,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Shows the suggestion's own counters rather than the size of notes.
                Text(
                    text = "${suggestion.savedCount}/${suggestion.totalCount}本",
                    color = colors.success,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium
                )
            }
            // Notes are listed in series order, numbered ones first. Titles are joined with " / "
            // and cut to two lines.
            Text(
                text = suggestion.notes
                    .sortedWith(StudyNoteSeriesComparator())
                    .joinToString(" / ") { it.lessonTitle },
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The button's click runs onClick in both canAdd cases; only its label changes.
            QuickAccessButton(
                label = if (canAdd) "まとめに追加する" else "まとめを作成する",
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick
            )
        }
    }
}

/**
 * Desk theme: a plain rectangle with the desk line and ink border and no shadow. Otherwise: a
 * rounded surface with a soft shadow and a faint positive border. Counts of 0 or 1 put a shortage
 * notice on the button, and 2 or more invite creating; onStart is the click in both cases.
 */
@Composable
fun StudyNoteManualCollectionGuideCard(
    noteCount: Int,
    onStart: () -> Unit
) {
    val colors = localHubTheme.current
    val semantic = colors.semantic
    val positive = semantic.positive
    // containerColor is colors.surface on desk and surfaceTint otherwise.
    val containerColor = if (colors.isDesk) colors.surface else colors.surfaceTint
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (colors.isDesk) Modifier else Modifier.seasideShadow(3.dp, InnerCardRadius)),
        shape = if (colors.isDesk) RectangleShape else pelbeNixShape(12),
        color = containerColor,
        shadowElevation = 0.dp,
        border = BorderStroke(if (colors.isDesk) deskLine else 1.dp, if (colors.isDesk) deskInk else positive.copy(alpha = 0.24f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "まとめノートを作成できます",
                color = positive,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium
            )
            // softWrap = false stops wrapping, and the text has no line break, so it stays on one
            // line with an ellipsis despite maxLines = 2.
            Text(
                text = "記録済みノートを手動でまとめられます",
                color = colors.primary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "選択したノートから復習ノートを作成します",
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // Example: noteCount 1 gives ノートが不足しています, and 2 gives まとめを作成する.
            QuickAccessButton(
                label = if (noteCount <= 1) "ノートが不足しています" else "まとめを作成する",
                modifier = Modifier.fillMaxWidth(),
                onClick = onStart
            )
        }
    }
}

// Content of the manual collection guide card: icon, title, note count hint
// and a button that starts picking notes to group.
@Composable
private fun StudyNoteManualCollectionGuideCardContent(
    onClick: () -> Unit,
    colors: PelbeNixThemeColors,
    fallbackColor: Color,
    noteCount: Int
) {
    // The icon and texts share one row, and the button below spans the full width.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On desk the icon uses the primary color; otherwise it uses fallbackColor.
            AppIcon(
                symbol = UiSymbol.Folder,
                modifier = Modifier.size(22.dp),
                tint = if (colors.isDesk) colors.primary else fallbackColor
            )
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = "手動で授業回を作る",
                    color = colors.primary,
                    style = MaterialTheme.typography.titleSmall,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
                Spacer(Modifier.height(3.dp))
                // The hint shows noteCount as given; for example, 7 gives
                // 保存済みノート7件から2件以上選んでまとめられます.
                Text(
                    text = "自動候補にない場合は、保存済みノート${noteCount}件から2件以上選んでまとめられます。",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        QuickAccessButton(
            label = "ノートを選んでまとめる",
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick
        )
    }
}
