package com.example.wakayamaportal.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.report.MemoReportActivity
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.launch

// ノートタブ: 検索・フィルタ・選択状態を保持し、ノートとコレクションを読み込んで
// ライブラリのホームか科目の詳細リストを表示する。
@Composable
fun NotesTab(
    uiState: HubUiState,
    onOpenStudyNotes: () -> Unit,
    onOpenStudyNote: (String) -> Unit,
    onOpenLectureRecorder: () -> Unit,
    onOpenSavedRecordings: () -> Unit,
    onOpenRecordingSettings: () -> Unit,
    initialStudyEvidenceNoteId: String? = null,
    initialStudyEvidenceCourseName: String? = null,
    modifier: Modifier = Modifier
) {
    val courseVisibility = rememberCourseVisibility()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The application context keeps the store from holding the activity.
    val store = remember(context) { StudyNoteStore(context.applicationContext) }

    // Bumping this token is the only way to force `notes` and `collections` to be read from the
    // store again. It happens on resume, after a collection is created, after a note change, and
    // when finished summary jobs change.
    var reloadToken by remember { mutableIntStateOf(0) }

    /* ---------- 検索・フィルタ ---------- */
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var selectedFilter by rememberSaveable { mutableStateOf(StudyNoteFilter.ALL) }
    var filterMenuExpanded by rememberSaveable { mutableStateOf(false) }

    /* ---------- ノートデータを読み込む ---------- */
    val notes = remember(context, uiState.selectedTab, uiState.courses.size, uiState.syncState.lastTaskSyncAtMillis, reloadToken) {
        store.loadNotes()
    }
    // Keyed on `notes.size` as well, so adding or removing notes also re-reads collections.
    val collections = remember(reloadToken, notes.size) {
        store.loadCollections()
    }

    /* ---------- 画面復帰時にデータを再読み込み ---------- */
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reloadToken++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the owner changes or the tab leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /* ---------- 科目グループの構築・フィルタ ---------- */
    val courseGroups = remember(notes, collections, uiState.courses) {
        buildStudyNoteCourseGroups(notes, collections, uiState.courses)
    }
    val filteredGroups = remember(courseGroups, notes, collections, searchQuery) {
        filterStudyNoteGroups(courseGroups, notes, searchQuery)
    }
    // Hidden courses are removed after search and filter. `hiddenCount` below is counted over all
    // groups, not just the filtered ones.
    val visibleGroups = remember(filteredGroups, selectedFilter, courseVisibility.value) {
        applyStudyNoteFilter(filteredGroups, selectedFilter)
            .filter { !courseVisibility.value.isHidden(it.title) }
    }

    /* ---------- 選択状態 ---------- */
    var selectedCourse by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCollectionId by rememberSaveable { mutableStateOf<String?>(null) }
    // 以下は選択中の科目が変わるとリセットされる
    var selectionMode by remember(selectedCourse) { mutableStateOf(false) }
    var selectedNoteIds by remember(selectedCourse) { mutableStateOf(emptySet<String>()) }
    // These are saveable, so dialog flags and input survive configuration changes, but they are
    // still reset when the course changes.
    val showCreateCollectionDialog = rememberSaveable(selectedCourse) { mutableStateOf(false) }
    val showRenameCollectionDialog = rememberSaveable(selectedCourse) { mutableStateOf(false) }
    val showDeleteCollectionDialog = rememberSaveable(selectedCourse) { mutableStateOf(false) }
    val collectionNameInput = rememberSaveable(selectedCourse) { mutableStateOf("") }
    val aiSuggestions = remember(selectedCourse) { mutableStateOf(emptyList<StudyNoteCollectionSuggestion>()) }
    val aiSuggestionsLoading = remember(selectedCourse) { mutableStateOf(false) }
    val aiSuggestionsError = remember(selectedCourse) { mutableStateOf<String?>(null) }
    val showAiSuggestions = remember(selectedCourse) { mutableStateOf(false) }
    // まとめ生成ダイアログの表示フラグ
    var showSummaryDialog by remember { mutableStateOf(false) }
    var showCourseVisibilityDialog by remember { mutableStateOf(false) }
    // Stored as (first visible index, scroll offset) pairs.
    var savedOverviewScroll by remember { mutableStateOf(0 to 0) }
    var courseScroll by remember(selectedCourse) { mutableStateOf(0 to 0) }
    // Null means no restore is pending.
    var overviewScroll by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var courseScrollState by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    /* ---------- スクロール状態 ---------- */
    val noteListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    /* ---------- 科目・コレクションの開閉 ---------- */
    fun openCourse(courseTitle: String) {
        // The home list and the course list share `noteListState`, so the home position must be
        // saved before the course list replaces it.
        savedOverviewScroll = noteListState.firstVisibleItemIndex to noteListState.firstVisibleItemScrollOffset
        selectedCourse = courseTitle
        selectionMode = false
        selectedNoteIds = emptySet()
        scope.launch { noteListState.scrollToItem(0) }
    }

    // With `restoreScroll` false, the course list keeps its current position.
    fun closeCollection(restoreScroll: Boolean = true) {
        selectedCollectionId = null
        if (restoreScroll) courseScrollState = courseScroll
    }

    fun closeCourse(restoreScroll: Boolean = true) {
        selectedCourse = null
        selectionMode = false
        selectedNoteIds = emptySet()
        // Hands the saved home position to the restore effect below.
        if (restoreScroll) overviewScroll = savedOverviewScroll
    }

    /* ---------- 選択中の科目・コレクション ---------- */
    val selectedCourseGroup = selectedCourse?.let { course ->
        courseGroups.firstOrNull { it.title == course }
    }
    val selectedCollection = selectedCollectionId?.let { collectionId ->
        selectedCourseGroup?.collections?.firstOrNull { it.id == collectionId }
    }

    /* ---------- 初期表示の根拠ノート・科目名から科目を選択 ---------- */
    LaunchedEffect(initialStudyEvidenceNoteId, initialStudyEvidenceCourseName, courseGroups) {
        // This only runs while no course is open, so it never overrides a course the user picked.
        // It reruns when `courseGroups` changes, so a match can still be found once the groups
        // load.
        if (selectedCourse == null && (initialStudyEvidenceNoteId != null || !initialStudyEvidenceCourseName.isNullOrBlank())) {
            val normalizedCourse = normalizeStudyCourseName(initialStudyEvidenceCourseName.orEmpty())
            // A group matches if it holds the note directly, or lists it in a collection's
            // `noteIds`, or its normalized title equals the course name or either title contains
            // the other. The blank checks stop an empty course name from matching every group
            // through `contains`.
            val match = courseGroups.firstOrNull { group ->
                group.notes.any { it.id == initialStudyEvidenceNoteId } ||
                    group.collections.any { initialStudyEvidenceNoteId != null && initialStudyEvidenceNoteId in it.noteIds } ||
                    normalizeStudyCourseName(group.title) == normalizedCourse ||
                    (normalizedCourse.isNotBlank() && normalizeStudyCourseName(group.title).contains(normalizedCourse)) ||
                    (normalizedCourse.isNotBlank() && normalizedCourse.contains(normalizeStudyCourseName(group.title)))
            }
            // Setting the course here triggers the scroll and selection resets keyed on it.
            if (match != null) selectedCourse = match.title
        }
    }

    /* ---------- コレクション候補・授業グループ ---------- */
    val selectedCourseSuggestions = remember(selectedCourseGroup, notes) {
        selectedCourseGroup?.let {
            buildStudyNoteCollectionSuggestions(it.notes, it.collections)
        } ?: emptyList()
    }
    val selectedCourseLessons = remember(selectedCourseGroup, notes) {
        selectedCourseGroup?.let {
            buildStudyNoteLessonGroups(it.notes, it.collections, notes)
        } ?: emptyList()
    }

    /* ---------- コレクション展開時のスクロールリセット ---------- */
    LaunchedEffect(selectedCollectionId, courseScrollState, selectedCourseGroup) {
        // The state is copied to a local so the null check holds for the scroll call. It is
        // cleared afterwards so the restore happens once.
        val courseOwningCollection = courseScrollState
        if (selectedCollectionId != null) {
            // Opening a collection starts its list at the top. Closing it returns to the position
            // stored in `courseScroll`.
            noteListState.scrollToItem(0, 0)
        } else if (selectedCourseGroup != null && courseOwningCollection != null) {
            noteListState.scrollToItem(courseOwningCollection.first, courseOwningCollection.second)
            courseScrollState = null
        }
    }

    /* ---------- 科目→概観戻り時のスクロール復元 ---------- */
    LaunchedEffect(selectedCourseGroup, selectedCollectionId, overviewScroll) {
        // The pending overview position is applied only once both course and collection are
        // closed. It is then cleared so later recompositions do not jump back.
        val savedScroll = overviewScroll
        if (selectedCourseGroup == null && selectedCollectionId == null && savedScroll != null) {
            noteListState.scrollToItem(savedScroll.first, savedScroll.second)
            overviewScroll = null
        }
    }

    /* ---------- 戻る操作でコレクション・科目を順番に閉じる ---------- */
    BackHandler(enabled = selectedCourseGroup != null || selectedCollection != null) {
        if (selectedCollection != null) {
            closeCollection()
        } else {
            closeCourse()
        }
    }

    /* ---------- まとめ生成ダイアログ ---------- */
    if (showSummaryDialog && selectedCourseGroup != null) {
        // The default name is rebuilt for each course, e.g. course "線形代数" gives "線形代数 まとめ".
        // Confirm is enabled only for a non-blank name, the name is trimmed, and ids are sorted so
        // their order does not depend on tap order.
        var summaryNameText by remember(showSummaryDialog, selectedCourseGroup.title) { mutableStateOf("${selectedCourseGroup.title} まとめ") }
        AlertDialog(
            onDismissRequest = { showSummaryDialog = false },
            title = { Text("まとめ生成") },
            text = {
                OutlinedTextField(
                    value = summaryNameText,
                    onValueChange = { summaryNameText = it },
                    singleLine = true,
                    label = { Text("まとめ名") }
                )
            },
            confirmButton = {
                TextButton(
                    enabled = summaryNameText.isNotBlank(),
                    onClick = {
                        val name = summaryNameText.trim()
                        val courseGroup = selectedCourseGroup
                        val collection = StudyNoteCollection(
                            courseTitle = courseGroup.title,
                            collectionName = name,
                            notes = emptyList(),
                            noteIds = selectedNoteIds.sorted()
                        )
                        store.createCollection(collection)
                        selectedNoteIds = emptySet()
                        selectionMode = false
                        showSummaryDialog = false
                        reloadToken++
                    }
                ) { Text("作成") }
            },
            dismissButton = { TextButton(onClick = { showSummaryDialog = false }) { Text("キャンセル") } }
        )
    }

    /* ---------- 科目の表示/非表示設定ダイアログ ---------- */
    if (showCourseVisibilityDialog) {
        // `onRename` only selects the given title, which opens that course's detail list.
        CourseVisibilityDialog(
            courseTitles = courseGroups.map { it.title },
            visibility = courseVisibility.value,
            onToggleVisibility = courseVisibility::update,
            onRename = { title ->
                selectedCourse = title
            },
            onDismiss = {
                showCourseVisibilityDialog = false
            }
        )
    }

    /* ---------- 画面分岐 ---------- */
    var completedVersion by remember { mutableStateOf<List<Pair<String, Long>>?>(null) }

    if (selectedCourseGroup == null) {
        // `repeatOnLifecycle` runs the block each time the screen reaches STARTED and cancels it
        // on STOP. Status and completed jobs are therefore re-read on every return to the screen.
        val workStatus by produceState<String?>(initialValue = null, context, lifecycleOwner) {
            val manager = MediaSummaryJobStore(context)
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val completed = manager.completedVersions()
                // Notes are reloaded only when the list of completed jobs differs from the last
                // one seen. Starting from null, the first non-null result counts as a change.
                if (completed != completedVersion) {
                    completedVersion = completed
                    reloadToken++
                }
                value = manager.status()
            }
        }

        StudyNoteLibraryHome(
            courseGroups = visibleGroups,
            searchQuery = searchQuery,
            selectedFilter = selectedFilter,
            filterExpanded = filterMenuExpanded,
            listState = noteListState,
            onQueryChange = { searchQuery = it },
            onFilterChange = { selectedFilter = it },
            onExpandedChange = { filterMenuExpanded = it },
            onOpenStudyNotes = onOpenStudyNotes,
            onOpenCollection = { collection ->
                val owningGroup = courseGroups.firstOrNull { group ->
                    group.collections.any { it.id == collection.id }
                }
                if (owningGroup != null) {
                    openCourse(owningGroup.title)
                    // A collection opened straight from home has no earlier course position, so
                    // closing it lands at the top of the course list.
                    courseScroll = 0 to 0
                    selectedCollectionId = collection.id
                }
            },
            onOpenCourse = ::openCourse,
            onOpenStudyNote = onOpenStudyNote,
            onOpenLectureRecorder = onOpenLectureRecorder,
            onOpenSavedRecordings = onOpenSavedRecordings,
            onOpenMemoReport = {
                context.startActivity(MemoReportActivity.createIntent(context))
            },
            onOpenReview = {
                context.startActivity(StudyNotesActivity.reviewIntent(context))
            },
            onOpenRecordingSettings = onOpenRecordingSettings,
            hiddenCount = courseGroups.count { courseVisibility.value.isHidden(it.title) },
            onShowVisibility = {
                showCourseVisibilityDialog = true
            },
            statusText = workStatus,
            modifier = modifier
        )
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .pelbeNixBackdrop(LocalHubTheme.current)
                .statusBarsPadding()
                .imePadding()
                .padding(horizontal = ScreenPadding, vertical = 12.dp),
            state = noteListState,
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            noteCourseDetailItems(
                courseGroup = selectedCourseGroup,
                selectedCollection = selectedCollection,
                collectionSuggestions = selectedCourseSuggestions,
                lessonGroups = selectedCourseLessons,
                allNotes = notes,
                store = store,
                courseVisibility = courseVisibility,
                selectedNoteIds = selectedNoteIds,
                selectionMode = selectionMode,
                listState = noteListState,
                scope = scope,
                context = context,
                showCreateCollectionDialog = showCreateCollectionDialog,
                showRenameCollectionDialog = showRenameCollectionDialog,
                showDeleteCollectionDialog = showDeleteCollectionDialog,
                collectionNameInput = collectionNameInput,
                aiSuggestions = aiSuggestions,
                aiSuggestionsLoading = aiSuggestionsLoading,
                aiSuggestionsError = aiSuggestionsError,
                showAiSuggestions = showAiSuggestions,
                onOpenStudyNotes = onOpenStudyNotes,
                onNotesChanged = { reloadToken++ },
                onBackClick = {
                    closeCourse()
                },
                onCollectionClick = { collection ->
                    courseScroll = noteListState.firstVisibleItemIndex to noteListState.firstVisibleItemScrollOffset
                    selectedCollectionId = collection.id
                },
                onOpenCollection = { collection ->
                    courseScroll = noteListState.firstVisibleItemIndex to noteListState.firstVisibleItemScrollOffset
                    scope.launch { noteListState.animateScrollToItem(0, 0) }
                    selectedCollectionId = collection.id
                },
                onCollectionCloseClick = {
                    closeCollection()
                },
                onNoteClick = { noteId ->
                    if (selectionMode) {
                        // Tapping in selection mode toggles the note. Removing the last selected
                        // note leaves selection mode.
                        val current = selectedNoteIds
                        selectedNoteIds = if (noteId in current) current - noteId else current + noteId
                        if (selectedNoteIds.isEmpty()) selectionMode = false
                    } else {
                        onOpenStudyNote(noteId)
                    }
                },
                onNoteLongClick = { noteId ->
                    if (!selectionMode) {
                        // A long press enters selection mode with just that note. While already
                        // selecting, it is ignored.
                        selectionMode = true
                        selectedNoteIds = setOf(noteId)
                    }
                },
                onSelectAllClick = {
                    val shown = selectedCourseGroup.notes
                    val allSelected = shown.all { it.id in selectedNoteIds }
                    selectedNoteIds = if (allSelected) emptySet() else shown.map { it.id }.toSet()
                },
                onGenerateSummaryClick = { if (selectedNoteIds.isNotEmpty()) showSummaryDialog = true },
                onCancelSelectionClick = { selectedNoteIds = emptySet(); selectionMode = false }
            )
        }
    }
}
