package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.ModalBottomSheet
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop

// Study note library home: a header with create and manage actions, the list of notes and
// collections, and the create and manage sheets.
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
    val colors = LocalHubTheme.current
    // Sheet flags use rememberSaveable, so an open sheet stays open across configuration changes
    // and saved-state restoration.
    var showCreate by rememberSaveable { mutableStateOf(false) }
    var showManage by rememberSaveable { mutableStateOf(false) }
    var showFilter by rememberSaveable { mutableStateOf(false) }
    // This order is the row order in the filter sheet.
    val filters = listOf(
        StudyNoteFilter.ALL to "すべて",
        StudyNoteFilter.UNREVIEWED to "未復習",
        StudyNoteFilter.COLLECTIONS to "まとめ",
        StudyNoteFilter.NOTES to "単体ノート"
    )
    // first() throws if filter is missing from the four pairs above, so every StudyNoteFilter
    // value passed in needs a label there.
    val selectedFilterLabel = filters.first { it.first == filter }.second
    // One entry per note or collection, newest first.
    val allEntries =
        groups.flatMap { group ->
            val singleEntries = group.notes.map { note ->
                NoteLibraryEntry(
                    key = "note:${note.id}",
                    title = note.lessonTitle.ifBlank { note.pageTitle }.ifBlank { "無題のノート" },
                    courseTitle = group.title,
                    updatedAt = maxOf(note.updatedAt, note.createdAt),
                    reviewed = note.isReviewed,
                    subtitle = note.shortSummary.ifBlank { note.userMemo },
                    note = note
                )
            }
            // Sort time is the later of updatedAt and createdAt, so an entry whose updatedAt is
            // older than its creation still sorts by creation. For example, updatedAt 0 and
            // createdAt 1000 give 1000. Notes use the same rule.
            val collectionEntries = group.collections.map { collection ->
                NoteLibraryEntry(
                    key = "collection:${collection.id}",
                    title = collection.title.ifBlank { "授業回まとめ" },
                    courseTitle = group.title,
                    updatedAt = maxOf(collection.updatedAt, collection.createdAt),
                    reviewed = collection.isReviewed,
                    subtitle = "${collection.noteIds.size}件のノートをまとめています",
                    collection = collection
                )
            }
            // Within a group, notes come before collections. distinctBy keeps the first entry per
            // key, so a note listed under two groups appears once, with the first group's course
            // title. The "note:" and "collection:" prefixes stop a note and a collection with the
            // same id from merging. The sort is stable, so equal timestamps keep this group order.
            singleEntries + collectionEntries
        }.distinctBy { it.key }.sortedByDescending { it.updatedAt }
    Column(
        modifier = modifier
            .fillMaxSize()
            .pelbeNixBackdrop(colors)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PlainHeader(
                title = "ノート",
                subtitle = "",
                modifier = Modifier.weight(1f)
            )
            AppAction(
                label = "作成",
                onClick = { showCreate = true },
                symbol = UiSymbol.Plus,
                emphasized = true
            )
            IconButton(
                onClick = { showManage = true },
                modifier = Modifier.size(48.dp).semantics { contentDescription = "ノートの表示・管理" }
            ) {
                App(
                    symbol = UiSymbol.Settings,
                    size = 20.dp
                )
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            content = {
                // ノートは検索→絞り込み→一覧を先に見せる。録音は作成シートへ集約し、最下部への余計な固定面を置かない。
                item {
                    StudySearchTrigger(
                        query = query,
                        onQuery = onQuery,
                        modifier = Modifier.padding(horizontal = 0.dp).fillMaxWidth()
                    )
                }
                item {
                    FilterDisclosureRow(
                        selectedLabel = selectedFilterLabel,
                        byCourse = byCourse,
                        onOpenFilter = { showFilter = true },
                        onByCourseChange = onByCourse
                    )
                }
                item {
                    Spacer(Modifier.height(12.dp))
                }
                item {
                    // The count is the deduplicated entry total. It stays that total in by-course
                    // mode, where the rows below are groups.
                    BoundedTopSurface(
                        value = allEntries.size,
                        label = "表示中のノート",
                        note = "検索・絞り込み後の件数です。"
                    )
                }
                item {
                    Spacer(Modifier.height(12.dp))
                }
                when {
                    // Branch order matters. The recovery message replaces everything else, and the
                    // empty check uses allEntries even in by-course mode, so groups holding no
                    // notes or collections show the empty message instead of course rows.
                    workStatus != null -> item {
                        // The reload action calls onWorkStatus, which defaults to
                        // onSavedRecordings when the caller passes nothing.
                        AppEmpty(
                            title = "ノートページを復旧しています",
                            message = workStatus,
                            action = "再読み込み",
                            onAction = { onWorkStatus() }
                        )
                    }
                    allEntries.isEmpty() ->
                        item {
                            AppEmpty(
                                title = "条件に合うノートはありません",
                                message = "絞り込み方法を変更するか、授業ノートを作成してください。"
                            )
                        }
                    byCourse ->
                        item {
                            // Course rows come from groups, not the deduplicated entries. A note
                            // shared by two groups is counted in both summaries.
                            BoundedFullList(items = groups) { group ->
                                StudyNoteCourseSummary(
                                    title = group.title,
                                    summary = "${group.notes.size}件のノート / ${group.collections.size}件のまとめ",
                                    onClick = { onOpenCourse(group.key) }
                                )
                            }
                        }
                    else ->
                        item {
                            // Each entry carries either a note or a collection. The click opens
                            // the note when present, otherwise the collection, and does nothing if
                            // both are null.
                            BoundedFullList(items = allEntries) { entry ->
                                StudyNoteListSummary(
                                    title = entry.title,
                                    summary = entry.subtitle.ifBlank { entry.courseTitle },
                                    meta = buildString {
                                        append(entry.courseTitle)
                                        append(" / ")
                                        // The meta line always shows the course title and a review
                                        // state, even when the summary already fell back to the
                                        // course title.
                                        if (entry.reviewed) append("復習済み") else append("未復習")
                                    },
                                    onClick = { entry.note?.let { onOpenNote(it.id) } ?: entry.collection?.let(onOpenCollection) }
                                )
                            }
                        }
                }
                item {
                    Spacer(Modifier.height(18.dp))
                }
                item {
                    if (showFilter) {
                        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                        ModalBottomSheet(
                            onDismissRequest = {
                                showFilter = false },
                            sheetState = sheetState,
                            containerColor = MaterialTheme.colorScheme.surface
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Text(
                                    text = "一覧の絞り込み",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                filters.forEach { (value, label) ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // The filter is applied before the sheet closes.
                                                // Tapping the current filter still calls onFilter.
                                                onFilter(value)
                                                showFilter = false
                                            }
                                            .padding(vertical = 4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A filled circle marks the active filter and an empty one
                                        // marks the rest.
                                        Text(
                                            text = if (filter == value) "●" else "○",
                                            color = if (filter == value) colors.primary else colors.onSurfaceVariant
                                        )
                                        StudyText(
                                            label,
                                            style = MaterialTheme.typography.bodyLarge,
                                            maxLines = 2,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        )
    }

    // The create and manage sheets sit outside the Column, so the layout does not depend on them.
    if (showCreate) {
        // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showCreate = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("作成", style = MaterialTheme.typography.titleLarge)
                CompactInfoRow("録音を始める", "授業中の録音を開始します。")
                // Each action clears its sheet flag before calling out, so the sheet is already
                // dismissed when the callback runs.
                PrimaryButton(
                    label = "録音を開始",
                    onClick = {
                        showCreate = false
                        onRecord()
                    },
                    symbol = UiSymbol.Record
                )
                // Both this button and the manage sheet's recording library button lead to
                // onSavedRecordings.
                SecondaryButton("録音一覧を見る", {
                        showCreate = false
                        onSavedRecordings()
                    })
                SecondaryButton(
                    text = "授業提出報告を作る",
                    onClick = {
                        showCreate = false
                        onReport()
                    }
                )
            }
        }
    }

    if (showManage) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                showManage = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("表示・管理", style = MaterialTheme.typography.titleLarge)
                // A positive hiddenCourseCount replaces the default text with the number of hidden
                // courses. A count of zero or below shows the default text.
                CompactInfoRow("週ホームと学習まわりの表示", if (hiddenCourseCount > 0) "${hiddenCourseCount}件の科目は以前の学習履歴のため学習まわりで表示しません。" else "表示する科目と並び順を管理します。")
                AppActionRow(
                    title = "表示科目の編集",
                    subtitle = "週ホーム・課題・成績・出席・録音に共通して反映されます。",
                    onClick = {
                        showManage = false
                        onEditVisibility?.invoke()
                    }
                )
                // Caller-supplied controls sit between the edit row and the navigation buttons.
                // This sheet does not close around them.
                visibilityControls()
                SecondaryButton("復習状態を見る", {
                        showManage = false
                        onReview()
                    })
                SecondaryButton("すべてのノート", {
                        showManage = false
                        onAll()
                    })
                SecondaryButton("録音ライブラリ", {
                        showManage = false
                        onSavedRecordings()
                    })
                SecondaryButton(
                    text = "録音設定",
                    onClick = {
                        showManage = false
                        onRecordingSettings()
                    }
                )
            }
        }
    }
}
