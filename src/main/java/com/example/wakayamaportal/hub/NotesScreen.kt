/*
 * Shows the notes tab. It loads study notes and their collections from StudyNoteStore, groups them
 * by course, and narrows the groups by search text, the chosen filter and the hidden-course
 * settings. It then shows either the library home or one course's detail list, and both use the
 * same LazyListState. A shared integer reload token acts as the refresh signal: the tab bumps it
 * on every resume, and child items bump it after each store write, which makes the remembered
 * notes and collections load again. Navigation goes home → course → collection and unwinds one
 * level per back press. Scroll positions are saved on the way in, and on the way out they are
 * queued as pending pairs that LaunchedEffects apply once and then clear.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.StudyNote
import kotlinx.coroutines.CoroutineScope
import com.example.wakayamaportal.ui.theme.OutlinedButton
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
    // The store is built from the application context and rebuilt only when the composition's
    // context changes, so each recomposition reuses one instance.
    val store = remember(context) { StudyNoteStore(context.applicationContext) }

    // This counter is the single refresh signal for the tab. It is a key of the notes and
    // collections remembers, and the detail items receive it as a MutableIntState so their store
    // writes can bump it directly.
    val reloadTokenState = remember { mutableIntStateOf(0) }
    var reloadToken by reloadTokenState

    /* ---------- 検索・フィルタ ---------- */
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var selectedFilter by rememberSaveable { mutableStateOf(StudyNoteFilter.ALL) }
    var byCourse by rememberSaveable { mutableStateOf(false) }

    /* ---------- ノートデータを読み込む ---------- */
    val notes = remember(context, uiState.selectedTab, uiState.courses.size, uiState.syncState.lastTaskSyncAtMillis, reloadToken) {
        // This reads synchronously during composition. It reruns when the selected tab, the number
        // of courses, the last task sync time or the reload token changes.
        store.loadNotes()
    }
    // This is keyed on notes.size as well, so adding or removing a note also reloads collections
    // even if the token did not change.
    val collections = remember(reloadToken, notes.size) {
        store.loadCollections()
    }

    /* ---------- 画面復帰時にデータを再読み込み ---------- */
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME bumps the token. Returning from MemoReportActivity or StudyNotesActivity,
        // which are launched below, therefore shows fresh data.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reloadToken++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the effect leaves or the lifecycle owner changes, so there
        // is never more than one observer per owner.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /* ---------- 科目グループの構築・フィルタ ---------- */
    val courseGroups = remember(notes, collections, uiState.courses) {
        // The groups are built from every note and collection. Hidden courses stay in this list,
        // so a hidden course can still be opened by title.
        buildStudyNoteCourseGroups(notes, collections, uiState.courses)
    }
    val filteredGroups = remember(courseGroups, notes, collections, searchQuery) {
        filterStudyNoteGroups(courseGroups, notes, searchQuery)
    }
    val visibleGroups = remember(filteredGroups, selectedFilter, courseVisibility.value) {
        // The hidden-course check is applied last and only affects the home list. The search text
        // and the filter narrow the groups first.
        applyStudyNoteFilter(filteredGroups, selectedFilter)
            .filter { !courseVisibility.value.isHidden(it.title) }
    }

    /* ---------- 選択状態 ---------- */
    var selectedCourse by rememberSaveable { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the open course and collection across configuration changes.
    var selectedCollectionId by rememberSaveable { mutableStateOf<String?>(null) }
    // 以下は選択中の科目が変わるとリセットされる
    val selectionModeState = remember(selectedCourse) { mutableStateOf(false) }
    // These states are keyed on selectedCourse, so switching course starts them fresh. The State
    // objects themselves go to the detail items, so both sides edit the same value.
    var selectionMode by selectionModeState
    val selectedNoteIdsState = remember(selectedCourse) { mutableStateOf(emptySet<String>()) }
    var selectedNoteIds by selectedNoteIdsState
    // まとめ生成ダイアログの表示フラグ
    var showSummaryDialog by remember { mutableStateOf(false) }
    var showCourseVisibilityDialog by remember { mutableStateOf(false) }
    // This holds the home list's first visible index and offset, captured when a course opens.
    var savedOverviewScroll by remember { mutableStateOf(0 to 0) }
    // This holds the course list position captured before a collection opens. It is keyed on
    // selectedCourse, so each course starts at (0, 0).
    var courseScroll by remember(selectedCourse) { mutableStateOf(0 to 0) }
    // This is a pending restore request for the home list. It is non-null only between closeCourse
    // and the effect that applies and clears it.
    var overviewScroll by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // This is a pending restore request for the course list, set by closeCollection and consumed
    // by the effect keyed on it.
    var courseScrollState by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    /* ---------- スクロール状態 ---------- */
    val noteListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    /* ---------- 科目・コレクションの開閉 ---------- */
    fun openCourse(courseTitle: String) {
        // The position has to be captured before the selection changes, because the same list
        // state then starts showing the course detail items.
        savedOverviewScroll = noteListState.firstVisibleItemIndex to noteListState.firstVisibleItemScrollOffset
        selectedCourse = courseTitle
        selectionMode = false
        selectedNoteIds = emptySet()
        // A new course always opens scrolled to its header.
        scope.launch { noteListState.scrollToItem(0) }
    }

    fun closeCollection(restoreScroll: Boolean = true) {
        selectedCollectionId = null
        // Deleting a collection passes false, so no course position is queued and the list stays
        // where it is.
        if (restoreScroll) courseScrollState = courseScroll
    }

    fun closeCourse(restoreScroll: Boolean = true) {
        selectedCourse = null
        selectionMode = false
        selectedNoteIds = emptySet()
        // The collection id is left as is. selectedCollection still resolves to null because it
        // depends on selectedCourseGroup.
        if (restoreScroll) overviewScroll = savedOverviewScroll
    }

    /* ---------- 選択中の科目・コレクション ---------- */
    val selectedCourseGroup = selectedCourse?.let { course ->
        courseGroups.firstOrNull { it.title == course }
    }
    // Both lookups are by value against the current groups. If a course title or collection id no
    // longer exists after a reload, the selection resolves to null and the tab falls back to the
    // home list or the course list.
    val selectedCollection = selectedCollectionId?.let { collectionId ->
        selectedCourseGroup?.collections?.firstOrNull { it.id == collectionId }
    }

    /* ---------- 初期表示の根拠ノート・科目名から科目を選択 ---------- */
    var evidenceCourseOpened by rememberSaveable(initialStudyEvidenceNoteId, initialStudyEvidenceCourseName) { mutableStateOf(false) }
    // The flag is rememberSaveable keyed on the two initial values. A different note id or course
    // name therefore starts a new one-time attempt, while rotation keeps the flag set.
    LaunchedEffect(initialStudyEvidenceNoteId, initialStudyEvidenceCourseName, courseGroups) {
        // This only runs while no course is open, so it never overrides a course the user picked,
        // and only until it has opened one, so a user who closed it is not pulled back in.
        // It reruns when `courseGroups` changes, so a match can still be found once the groups
        // load.
        if (!evidenceCourseOpened && selectedCourse == null && (initialStudyEvidenceNoteId != null || !initialStudyEvidenceCourseName.isNullOrBlank())) {
            // With a null course name this normalizes an empty string. The two contains checks are
            // guarded by isNotBlank for that case.
            val normalizedCourse = normalizeStudyCourseName(initialStudyEvidenceCourseName.orEmpty())
            // The first group in courseGroups order that passes any test wins. A requested name
            // that is a substring of a normalized group title matches, and so does one that
            // contains the title. For example, a request that normalizes to "AB" matches a group
            // titled "A" unless an earlier group matched first.
            val match = courseGroups.firstOrNull { group ->
                group.notes.any { it.id == initialStudyEvidenceNoteId } ||
                    group.collections.any { initialStudyEvidenceNoteId != null && initialStudyEvidenceNoteId in it.noteIds } ||
                    normalizeStudyCourseName(group.title) == normalizedCourse ||
                    (normalizedCourse.isNotBlank() && normalizeStudyCourseName(group.title).contains(normalizedCourse)) ||
                    (normalizedCourse.isNotBlank() && normalizedCourse.contains(normalizeStudyCourseName(group.title)))
            }
            if (match != null) {
                selectedCourse = match.title
                // The flag is set only on a match. Otherwise the effect can try again when
                // courseGroups changes.
                evidenceCourseOpened = true
            }
        }
    }

    /* ---------- コレクション候補・授業グループ ---------- */
    val selectedCourseSuggestions = remember(selectedCourseGroup, notes) {
        // Suggestions are computed from the open course's own notes and collections, and are empty
        // on the home list.
        selectedCourseGroup?.let {
            buildStudyNoteCollectionSuggestions(it.notes, it.collections)
        } ?: emptyList()
    }
    val selectedCourseLessons = remember(selectedCourseGroup, notes) {
        selectedCourseGroup?.let {
            // The lesson grouping also gets every loaded note, not only this course's, along with
            // the course's collections.
            buildStudyNoteLessonGroups(it.notes, it.collections, notes)
        } ?: emptyList()
    }

    /* ---------- コレクション展開時のスクロールリセット ---------- */
    LaunchedEffect(selectedCollectionId, courseScrollState, selectedCourseGroup != null) {
        // The pending pair is copied to a local value so it can be cleared after the scroll
        // without reading the state again.
        val courseOwningCollection = courseScrollState
        if (selectedCollectionId != null) {
            // Opening a collection always shows its detail from the top.
            noteListState.scrollToItem(0, 0)
        } else if (selectedCourseGroup != null && courseOwningCollection != null) {
            noteListState.scrollToItem(courseOwningCollection.first, courseOwningCollection.second)
            // Clearing the request means a later recomposition does not jump back to the same
            // position.
            courseScrollState = null
        }
    }

    /* ---------- 科目→概観戻り時のスクロール復元 ---------- */
    LaunchedEffect(selectedCourseGroup, selectedCollectionId, overviewScroll) {
        val savedScroll = overviewScroll
        // The restore waits until both the course and the collection are closed. Only then is the
        // home list being shown with this list state.
        if (selectedCourseGroup == null && selectedCollectionId == null && savedScroll != null) {
            noteListState.scrollToItem(savedScroll.first, savedScroll.second)
            overviewScroll = null
        }
    }

    /* ---------- 戻る操作でコレクション・科目を順番に閉じる ---------- */
    BackHandler(enabled = selectedCourseGroup != null || selectedCollection != null) {
        // Back closes the innermost level first: the collection, then the course. The handler is
        // disabled on the home list, so back falls through there.
        if (selectedCollection != null) {
            closeCollection()
        } else {
            closeCourse()
        }
    }

    /* ---------- まとめ生成ダイアログ ---------- */
    if (showSummaryDialog && selectedCourseGroup != null) {
        // The name is prefilled as "<course title> まとめ". It is reset when the dialog opens again
        // or the course changes.
        var summaryNameText by remember(showSummaryDialog, selectedCourseGroup.title) { mutableStateOf("${selectedCourseGroup.title} まとめ") }
        // Confirm saves the trimmed name with the selected ids sorted, then clears the selection
        // and leaves selection mode. Bumping the token reloads collections so the new one appears.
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
                        store.saveCollection(
                            courseName = courseGroup.title,
                            title = name,
                            noteIds = selectedNoteIds.sorted()
                        )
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
        // `onOpenCourse` only selects the given title, which opens that course's detail list.
        CourseVisibilityDialog(
            courseNames = courseGroups.map { it.title },
            visibility = courseVisibility.value,
            onChange = courseVisibility::update,
            onOpenCourse = { title ->
                selectedCourse = title
            },
            onDismiss = {
                showCourseVisibilityDialog = false
            }
        )
    }

    /* ---------- 画面分岐 ---------- */
    val completedVersion = remember { mutableStateOf<List<Pair<String, Long>>?>(null) }

    // completedVersion is remembered outside this branch, so the last job list seen survives a
    // trip into a course and back. While a course is open the producer below is not composed.
    if (selectedCourseGroup == null) {
        // This producer runs only while the home list is composed. repeatOnLifecycle starts the
        // collection each time the owner reaches STARTED and cancels it when the owner drops below
        // that. workStatus starts as null.
        val workStatus by produceState<String?>(initialValue = null, context, lifecycleOwner) {
            // A new MediaSummaryJobStore is created for each producer run, that is, each time this
            // branch enters composition or the context or owner changes.
            val manager = MediaSummaryJobStore(context)
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Notes are reloaded only when the list of completed jobs differs from the last
                // one seen.
                collectNotesWorkStatus(manager, completedVersion, reloadTokenState)
            }
        }

        StudyNoteLibraryHome(
            groups = visibleGroups,
            query = searchQuery,
            filter = selectedFilter,
            byCourse = byCourse,
            listState = noteListState,
            onQuery = { searchQuery = it },
            onFilter = { selectedFilter = it },
            onByCourse = { byCourse = it },
            onAll = onOpenStudyNotes,
            onOpenCollection = { collection ->
                val owningGroup = courseGroups.firstOrNull { group ->
                    group.collections.any { it.id == collection.id }
                }
                if (owningGroup != null) {
                    // Opening a collection from home also opens its owning course. If no course
                    // holds that collection id, nothing happens.
                    openCourse(owningGroup.title)
                    // Backing out of a collection opened this way lands at the top of the course
                    // list, not at an earlier position.
                    courseScroll = 0 to 0
                    selectedCollectionId = collection.id
                }
            },
            onOpenCourse = ::openCourse,
            onOpenNote = onOpenStudyNote,
            onRecord = onOpenLectureRecorder,
            onSavedRecordings = onOpenSavedRecordings,
            onReport = {
                context.startActivity(MemoReportActivity.createIntent(context))
            },
            onReview = {
                context.startActivity(StudyNotesActivity.reviewIntent(context))
            },
            onRecordingSettings = onOpenRecordingSettings,
            visibilityControls = ComposableSingletonsNotesScreen.emptyContent,
            hiddenCourseCount = courseGroups.count { courseVisibility.value.isHidden(it.title) },
            onEditVisibility = {
                showCourseVisibilityDialog = true
            },
            workStatus = workStatus,
            modifier = modifier
        )
    } else {
        // The detail list reuses noteListState, which is why every transition saves or restores
        // positions explicitly.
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
            // The summary dialog opens only with a non-empty selection. The notes item adds its
            // own rule of at least two selected notes before it calls this.
            noteCourseDetailItems(
                courseGroup = selectedCourseGroup,
                selectedCollection = selectedCollection,
                collectionSuggestions = selectedCourseSuggestions,
                lessonGroups = selectedCourseLessons,
                allNotes = notes,
                store = store,
                courseVisibility = courseVisibility,
                selectedNoteIds = selectedNoteIdsState,
                selectionMode = selectionModeState,
                scope = scope,
                context = context,
                refreshKey = reloadTokenState,
                onOpenStudyNotes = onOpenStudyNotes,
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
                onCollectionCloseClick = { restoreScroll ->
                    closeCollection(restoreScroll)
                },
                onNoteClick = { noteId ->
                    if (selectionMode) {
                        val current = selectedNoteIds
                        // A note already selected is removed and any other note is added. For
                        // example, {a, b} with a tap on b becomes {a}.
                        selectedNoteIds = if (noteId in current) current - noteId else current + noteId
                        // Deselecting the last note leaves selection mode, so an empty selection
                        // never stays on screen.
                        if (selectedNoteIds.isEmpty()) selectionMode = false
                    } else {
                        // Outside selection mode a tap opens the note through the caller instead
                        // of changing the selection.
                        onOpenStudyNote(noteId)
                    }
                },
                onGenerateSummaryClick = { if (selectedNoteIds.isNotEmpty()) showSummaryDialog = true }
            )
        }
    }
}

/**
 * Adds the list items for the selected course group: either the detail of one collection, or the
 * course header, lesson groups with title suggestions, quiz support and the saved notes, in that
 * order.
 */
private fun LazyListScope.noteCourseDetailItems(
    courseGroup: StudyNoteCourseGroup,
    selectedCollection: StudyNoteCollection?,
    collectionSuggestions: List<StudyNoteCollectionSuggestion>,
    lessonGroups: List<StudyNoteLessonGroup>,
    allNotes: List<StudyNote>,
    store: StudyNoteStore,
    courseVisibility: CourseVisibilityController,
    selectedNoteIds: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    refreshKey: MutableIntState,
    onOpenStudyNotes: () -> Unit,
    onBackClick: () -> Unit,
    onCollectionClick: (StudyNoteCollection) -> Unit,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    onCollectionCloseClick: (Boolean) -> Unit,
    onNoteClick: (String) -> Unit,
    onGenerateSummaryClick: () -> Unit,
) {
    // A selected collection replaces the whole course list with its single detail item. The return
    // keeps the header, lesson, support and notes items from being added.
    if (selectedCollection != null) {
        collectionDetailItem(
            collection = selectedCollection,
            closeCollection = onCollectionCloseClick,
            store = store,
            allNotes = allNotes,
            collectionsRevision = refreshKey,
            onOpenNote = onNoteClick,
        )
        return
    }
    // Fixed keys let each item keep its remembered state as the items around it change.
    item(key = "course-header") {
        CourseGroupItem(courseGroup, onOpenStudyNotes, courseVisibility, onBackClick)
    }
    item(key = "course-lessons") {
        // This is keyed on the course title, so each course has its own saved expand state for
        // reviewed lesson groups.
        val showReviewedLessonGroups = rememberSaveable(courseGroup.title) { mutableStateOf(false) }
        SectionCard(
            title = "授業回",
            subtitle = if (collectionSuggestions.isNotEmpty()) {
                "タイトルからまとめ候補を見つけました。"
            } else {
                "同じ回のノートを一つに束ねて見られます。"
            },
        ) {
            LessonGroupsSection(
                lessonGroups = lessonGroups,
                suggestions = collectionSuggestions,
                showReviewedLessonGroups = showReviewedLessonGroups,
                openCollection = onCollectionClick,
                onOpenNote = onNoteClick,
                store = store,
                group = courseGroup,
                refreshKey = refreshKey
            )
        }
    }
    item(key = "course-support") {
        val supportExpanded = rememberSaveable(courseGroup.title) { mutableStateOf(false) }
        val questionText = rememberSaveable(courseGroup.title) { mutableStateOf("") }
        // The busy flag, the answer and the candidates use plain remember, so they are lost on a
        // configuration change. The question text and the expand state use rememberSaveable and
        // survive it.
        val isSupportBusy = remember(courseGroup.title) { mutableStateOf(false) }
        val supportAnswer = remember(courseGroup.title) { mutableStateOf<String?>(null) }
        val answerCandidates = remember(courseGroup.title) { mutableStateOf<List<StudyAnswerCandidate>>(emptyList()) }
        NotesSupportItem(
            supportExpanded = supportExpanded,
            questionText = questionText,
            selectedCourseGroup = courseGroup,
            notes = allNotes,
            isSupportBusy = isSupportBusy,
            supportAnswer = supportAnswer,
            scope = scope,
            context = context,
            answerCandidates = answerCandidates,
        )
    }
    item(key = "course-notes") {
        // Both expand flags are saved per course title, like the lesson flag above.
        val reviewedGroupsExpanded = rememberSaveable(courseGroup.title) { mutableStateOf(false) }
        val reviewedNotesExpanded = rememberSaveable(courseGroup.title) { mutableStateOf(false) }
        NotesGroupItem(
            group = courseGroup,
            selectMode = selectionMode,
            selectedIds = selectedNoteIds,
            groups = lessonGroups,
            reviewedGroupsExpanded = reviewedGroupsExpanded,
            onOpenCollection = onOpenCollection,
            onNoteClick = onNoteClick,
            reviewedNotesExpanded = reviewedNotesExpanded,
            onCreateCollection = onGenerateSummaryClick
        )
    }
}


/**
 * Adds one unkeyed item that shows a collection and sends every edit to the store. Each successful
 * write bumps the shared revision, so the tab reloads collections and shows this item again with
 * the updated data.
 */
private fun LazyListScope.collectionDetailItem(
    collection: StudyNoteCollection,
    closeCollection: (Boolean) -> Unit,
    store: StudyNoteStore,
    allNotes: List<StudyNote>,
    collectionsRevision: MutableIntState,
    onOpenNote: (String) -> Unit,
) {
    item {
        // Notes follow the collection's stored id order. An id with no loaded note is dropped, so
        // the shown list can be shorter than noteIds.
        val collectionNotes = collection.noteIds.mapNotNull { noteId -> allNotes.firstOrNull { it.id == noteId } }
        StudyNoteCollectionDetail(
            collection = collection,
            notes = collectionNotes,
            onBack = remember(closeCollection) {
                { closeCollection(true) }
            },
            onOpenNote = onOpenNote,
            onMove = remember(collection, collectionNotes, store) {
                { fromIndex: Int, toIndex: Int ->
                    // The indices are positions in the shown list, so the order is built from it.
                    val reorderedIds = collectionNotes.map { it.id }.toMutableList().apply {
                        // This moves one element. For ids [a, b, c] with fromIndex 0 and toIndex
                        // 2, removeAt(0) leaves [b, c], and add(2, a) gives [b, c, a]. The saved
                        // order holds only the ids of notes that were found.
                        add(toIndex, removeAt(fromIndex))
                    }
                    // The lambda is rebuilt when the collection or its shown notes change.
                    store.updateCollectionOrder(collection.id, reorderedIds)
                    // Bumping the revision reloads collections, so the moved order comes back from
                    // the store and the item rebuilds with it.
                    collectionsRevision.intValue += 1
                }
            },
            onTitleSaved = remember(store, collection) {
                { base: String, title: String ->
                    store.saveCollectionText(collection.id, CollectionTextField.TITLE, base, title).also { result ->
                        if (result is CollectionTextSaveResult.Saved) collectionsRevision.intValue += 1
                    }
                }
            },
            onMemoSaved = remember(store, collection) {
                { base: String, memo: String -> store.saveMemo(collection, collectionsRevision, base, memo) }
            },
            onReviewedChanged = remember(store, collection) {
                { reviewed: Boolean -> store.setCollectionReviewed(collection, collectionsRevision, reviewed) }
            },
            onNoteReviewedChanged = remember(store) {
                { noteId: String, reviewed: Boolean ->
                    store.updateReviewed(noteId, reviewed)
                    // This lambda is keyed only on the store because it needs nothing from the
                    // collection. It marks a single note and bumps the revision.
                    collectionsRevision.intValue += 1
                }
            },
            onReportMaterialPackSaved = remember(store, collection) {
                { text: String -> store.updateReportMaterialPack(collection, collectionsRevision, text) }
            },
            onDelete = remember(store, collection, closeCollection) {
                {
                    // The collection is deleted before the view is closed, and the revision is
                    // bumped last, after the store and the selection both agree.
                    store.deleteCollectionAndCount(collection, closeCollection, collectionsRevision)
                }
            },
        )
    }
}

@Composable
private fun SaveGroupButton(
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    selectedTitle: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    creatingCollection: MutableState<Boolean>,
    showCollectionDialog: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
) {
    val enabled = selectedIds.value.size >= 2
    OutlinedButton(
        onClick = remember(store, group, selectedTitle, selectedIds, creatingCollection) {
            {
                saveCourseGroup(
                    store = store,
                    group = group,
                    selectedTitle = selectedTitle,
                    selectedIds = selectedIds,
                    creatingCollection = creatingCollection,
                    showCollectionDialog = showCollectionDialog,
                    collectionsRevision = collectionsRevision,
                )
            }
        },
        enabled = enabled,
        colors = seasideTextButtonColors(),
    ) {
        Text("この科目で表示")
    }
}

private fun saveCourseGroup(
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    selectedTitle: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    creatingCollection: MutableState<Boolean>,
    showCollectionDialog: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
) {
    val title = group.title
    val description = selectedTitle.value
    val ids = group.notes
        .sortedBy { note -> note.id }
        .map { note -> note.id }
        .filter { it in selectedIds.value }
    store.saveCollection(title, description, ids)
    selectedIds.value = emptySet()
    creatingCollection.value = false
    showCollectionDialog.value = false
    collectionsRevision.intValue += 1
}

@Composable
private fun CloseEditorButton(showCollectionDialog: MutableState<Boolean>) {
    OutlinedButton(
        onClick = remember { { showCollectionDialog.value = false } },
        colors = seasideTextButtonColors(),
    ) {
        Text("閉じる")
    }
}

// Toggles the collections view and scrolls the list back to the top.
private fun collectionsToggle(
    coroutineScope: CoroutineScope,
    showCollections: MutableState<Boolean>,
    listState: LazyListState,
): (Boolean) -> Unit = { expanded ->
    showCollections.value = expanded
    coroutineScope.launch { listState.scrollToItem(0) }
}

/**
 * This saves the memo with the same base-and-current pair as the title save. The revision is
 * bumped only when the result is Saved, and other results leave the screen data as it is. The
 * result goes back to the caller.
 */
private fun StudyNoteStore.saveMemo(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    originalMemo: String,
    currentMemo: String
): CollectionTextSaveResult =
    saveCollectionText(
        collection.id,
        CollectionTextField.MEMO,
        originalMemo,
        currentMemo
    ).also { result ->
        if (result is CollectionTextSaveResult.Saved) {
            refreshKey.intValue += 1
        }
    }

/**
 * Marks the collection and then each of its note ids with the same reviewed value, one store call
 * per note, followed by a single revision bump.
 */
private fun StudyNoteStore.setCollectionReviewed(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    reviewed: Boolean
) {
    updateCollectionReviewed(collection.id, reviewed)
    collection.noteIds.forEach { noteId -> updateReviewed(noteId, reviewed) }
    refreshKey.intValue += 1
}

private fun StudyNoteStore.updateReportMaterialPack(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    text: String
) {
    updateCollectionReportMaterialPack(collection.id, text)
    refreshKey.intValue += 1
}

/**
 * Deletes the collection, closes its detail without queuing a course scroll restore, and then
 * bumps the revision so the reload no longer contains the deleted collection.
 */
private fun StudyNoteStore.deleteCollectionAndCount(
    collection: StudyNoteCollection,
    closeCollection: (Boolean) -> Unit,
    refreshKey: MutableIntState
) {
    deleteCollection(collection.id)
    closeCollection(false)
    refreshKey.intValue += 1
}

@Composable
private fun LazyItemScope.CourseGroupItem(
    group: StudyNoteCourseGroup,
    onManage: () -> Unit,
    courseVisibility: CourseVisibilityController,
    closeCourse: () -> Unit
) {
    // Hiding the course moves its title into the last default visibility group and closes the
    // course. The visible list drops it, and the saved home scroll is restored.
    StudyNoteCourseDetailHeader(
        title = group.title,
        count = group.notes.size,
        onBack = { closeCourse() },
        onOpenAll = onManage,
        onHide = {
            val title = group.title
            // Hidden courses are moved into the last default group.
            courseVisibility.update { prefs ->
                prefs.hide(listOf(title), CourseVisibility.defaultGroups.last())
            }
            closeCourse()
        }
    )
}

/**
 * Shows the title-based suggestions first, then unreviewed lesson groups, then a compact
 * expandable block of reviewed ones, with 10 dp between cards.
 */
@Composable
private fun ColumnScope.LessonGroupsSection(
    lessonGroups: List<StudyNoteLessonGroup>,
    suggestions: List<StudyNoteCollectionSuggestion>,
    showReviewedLessonGroups: MutableState<Boolean>,
    openCollection: (StudyNoteCollection) -> Unit,
    onOpenNote: (String) -> Unit,
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    refreshKey: MutableIntState
) {
    // The two lists split lessonGroups by the same test, so every group lands in exactly one of
    // them.
    val activeLessonGroups = lessonGroups.filterNot(StudyNoteLessonGroup::isReviewedLessonGroup)
    val reviewedLessonGroups = lessonGroups.filter(StudyNoteLessonGroup::isReviewedLessonGroup)
    // Suggestion cards are drawn even when there are no lesson groups. The empty message below
    // depends only on lessonGroups.
    suggestions.forEach { suggestion ->
        StudyNoteCollectionSuggestionCard(
            suggestion = suggestion,
            colors = LocalHubTheme.current,
            canAdd = suggestion.existingCollection != null,
            onClick = {
                val existingCollection = suggestion.existingCollection
                if (existingCollection == null) {
                    // A suggestion with no existing collection becomes a new collection in this
                    // course, with its note ids sorted.
                    store.saveCollection(
                        courseName = group.title,
                        title = suggestion.title,
                        noteIds = suggestion.notes.sortedBy(StudyNote::id).map(StudyNote::id)
                    )
                } else {
                    // Existing notes keep their order; new ones are appended.
                    val mergedOrder =
                        (existingCollection.noteIds + suggestion.notes.map(StudyNote::id))
                            .distinct()
                    // distinct keeps first occurrences. For example, existing [n3, n1] plus
                    // suggested [n1, n5] gives [n3, n1, n5].
                    store.updateCollectionOrder(existingCollection.id, mergedOrder)
                }
                refreshKey.intValue += 1
            }
        )
        Spacer(Modifier.height(10.dp))
    }
    // The empty message is shown only when the course has no lesson groups at all.
    if (lessonGroups.isEmpty()) {
        EmptyMessage(
            title = "授業回なし",
            body = "この科目のノートが増えると、授業回ごとにここへまとまります。"
        )
    } else {
        activeLessonGroups.forEach { lessonGroup ->
            StudyNoteLessonGroupCard(
                lessonGroup,
                onOpenCollection = { collection -> openCollection(collection) },
                onOpenNote = onOpenNote
            )
            Spacer(Modifier.height(10.dp))
        }
        // When every lesson group is reviewed, this says so above the collapsed reviewed block
        // instead of leaving the active area blank.
        if (activeLessonGroups.isEmpty() && reviewedLessonGroups.isNotEmpty()) {
            EmptyMessage(
                title = "未復習の授業回はありません",
                body = "復習済みの授業回は下にまとめています。"
            )
            Spacer(Modifier.height(10.dp))
        }
        if (reviewedLessonGroups.isNotEmpty()) {
            // Expanding the block is a plain toggle of the saved flag. Opening a collection or a
            // note from it goes through the same callbacks as the active cards.
            StudyReviewedLessonGroupsCompact(
                reviewedLessonGroups,
                expanded = showReviewedLessonGroups.value,
                onToggle = {
                    showReviewedLessonGroups.value = !showReviewedLessonGroups.value
                },
                onOpenCollection = { collection -> openCollection(collection) },
                onOpenNote = onOpenNote
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

private fun toggleNoteSelected(note: StudyNote, selectedState: MutableState<Set<String>>) {
    setSelectedNoteIds(selectedState, if (selectedState.value.contains(note.id,)) {
        selectedState.value - note.id
    } else {
        selectedState.value + note.id
    },)
}

private fun invokeNoteCallback(onToggleNoteSelected: (String) -> Unit, note: StudyNote) {
    onToggleNoteSelected(note.id,)
}

/**
 * Connects the quiz-support card to two submit paths: one that searches only this course's notes
 * and one that passes no note list. Both paths share the same busy, answer and candidate states.
 */
@Composable
private fun LazyItemScope.NotesSupportItem(
    supportExpanded: MutableState<Boolean>,
    questionText: MutableState<String>,
    selectedCourseGroup: StudyNoteCourseGroup,
    notes: List<StudyNote>,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    // The subtitle changes with the expanded state, so the collapsed card explains what it does
    // and the expanded card explains how to use it.
    val subtitle = if (supportExpanded.value) {
        "問題文を貼ると、この科目のノートからAIが根拠を最大3つに整理します。"
    } else {
        "必要な時だけ開いて、科目内ノートから根拠を探せます。"
    }
    StudyQuestionSupportCard(
        titleLabel = "小テスト補助",
        collapseSubtitle = subtitle,
        expanded = supportExpanded.value,
        onToggleExpanded = {
            supportExpanded.value = !supportExpanded.value
        },
        questionText = questionText.value,
        answerCandidates = answerCandidates.value,
        isBusy = isSupportBusy.value,
        supportAnswer = supportAnswer.value,
        onQuestionTextChange = { setQuestionText(questionText, it,) },
        onSubmitForCollection = remember(
            selectedCourseGroup,
            notes,
            isSupportBusy,
            supportAnswer,
            scope,
            context,
            questionText,
            answerCandidates,
        ) {
            {
                // The remember keys list everything the lambda captures, so a change of course or
                // notes yields a lambda that submits the current data.
                submitCollectionNotes(
                    collection = selectedCourseGroup,
                    scope = scope,
                    notes = notes,
                    isSupportBusy = isSupportBusy,
                    supportAnswer = supportAnswer,
                    context = context,
                    questionText = questionText,
                    answerCandidates = answerCandidates,
                )
            }
        },
        onSubmitForAll = remember(
            isSupportBusy, supportAnswer, scope, context, questionText, answerCandidates
        ) {
            {
                submitSupportRequestForAll(scope,
                    isSupportBusy,
                    supportAnswer,
                    context,
                    questionText,
                    answerCandidates,)
            }
        },
    )
}

/**
 * Gathers the course's notes together with every note its collections point to, resolved against
 * all loaded notes and with duplicates removed, then starts the candidate search on the given
 * scope.
 */
private fun submitCollectionNotes(
    collection: StudyNoteCourseGroup,
    scope: CoroutineScope,
    notes: List<StudyNote>,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    context: Context,
    questionText: MutableState<String>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    // The course's own notes plus the notes its collections refer to, each id only once.
    val notesInCollection = (collection.notes + collection.collections.flatMap { subCollection ->
        subCollection.noteIds.mapNotNull { noteId ->
            notes.firstOrNull { candidate -> candidate.id == noteId }
        }
    }).distinctBy { it.id }
    // The busy flag is set and the previous answer cleared before the coroutine is launched, so
    // the card shows the busy state in the same frame as the tap.
    isSupportBusy.value = true
    setSupportAnswer(supportAnswer, null)
    scope.launch {
        // The question state itself is passed, not its text, so the task reads whatever is current
        // when it runs.
        answerCandidatesTask(context,
            notesInCollection,
            questionText,
            isSupportBusy,
            answerCandidates,
            supportAnswer,)
    }
}

/**
 * Same start sequence as the course path, but loadStudyAnswer receives no notes from this screen.
 */
private fun submitSupportRequestForAll(
    scope: CoroutineScope,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    context: Context,
    questionText: MutableState<String>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    isSupportBusy.value = true
    setSupportAnswer(supportAnswer, null)
    scope.launch {
        loadStudyAnswer(context,
            questionText,
            isSupportBusy,
            answerCandidates,
            supportAnswer,)
    }
}

fun setIntState(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun setFilter(
    state: MutableState<StudyNoteFilter>,
    value: StudyNoteFilter,
) {
    state.value = value
}

private fun setKeyword(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSortKey(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSelectedNoteIds(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}

private fun setQuestionText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setAnswerCandidates(
    state: MutableState<List<StudyAnswerCandidate>>,
    value: List<StudyAnswerCandidate>,
) {
    state.value = value
}

fun setSupportAnswer(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setRangeFirst(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeSecond(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeThird(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeFourth(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setCourseCode(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setNoteCounts(
    state: MutableState<List<Pair<String, Long>>>,
    value: List<Pair<String, Long>>,
) {
    state.value = value
}

private fun currentSearch(searchState: State<String>): String = searchState.value

/**
 * Shows the course's saved notes newest first, with a selection mode for building a collection.
 * Outside selection mode, reviewed notes move into compact blocks: reviewed lesson-group
 * collections, then reviewed notes that are not in any of those groups.
 */
@Composable
private fun LazyItemScope.NotesGroupItem(
    group: StudyNoteCourseGroup,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    groups: List<StudyNoteLessonGroup>,
    reviewedGroupsExpanded: MutableState<Boolean>,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    onNoteClick: (String) -> Unit,
    reviewedNotesExpanded: MutableState<Boolean>,
    onCreateCollection: () -> Unit
) {
    // The select button appears only when the course has at least two notes. Each toggle also
    // clears the selection, so entering or leaving the mode always starts from nothing.
    SectionCard(
        "保存済みノート",
        if (selectMode.value) "${selectedIds.value.size}件選択中。2件以上でまとめを作れます。" else "",
        if (group.notes.size >= 2) {
            { OutlinedButton({ selectMode.value = !selectMode.value; selectedIds.value = emptySet() }, colors = seasideTextButtonColors()) { Text(if (selectMode.value) "やめる" else "まとめる") } }
        } else null
    ) {
        if (group.notes.isEmpty()) {
            EmptyMessage(
                "ノートなし",
                "この科目のMoodle動画を要約すると、ここに保存されます。"
            )
        } else {
            // Sorted by createdAt descending, so the newest note is first.
            val sortedNotes = group.notes.sortedByDescending { note -> note.createdAt }
            // In selection mode every note can be picked, reviewed or not. Otherwise only
            // unreviewed notes are listed here.
            val reviewableNotes = if (selectMode.value) {
                sortedNotes
            } else {
                sortedNotes.filterNot { note -> note.isReviewed }
            }
            // Only lesson groups that have a collection and count as reviewed move into the
            // reviewed block.
            val reviewedGroups = groups.filter { groupItem ->
                groupItem.collection != null && groupItem.isReviewedLessonGroup()
            }
            // A set of ids, so the standalone filter below checks membership in constant time.
            val reviewedGroupNoteIds = reviewedGroups
                .flatMap { groupItem -> groupItem.notes }
                .map { note -> note.id }
                .toSet()
            // Reviewed notes that are not already shown inside a reviewed lesson group
            val reviewedStandaloneNotes = sortedNotes.filter { note ->
                note.isReviewed && note.id !in reviewedGroupNoteIds
            }
            // The button label counts the selection, but it calls onCreateCollection only with two
            // or more ids. With one id selected a tap does nothing.
            if (selectMode.value) {
                QuickAccessButton(
                    if (selectedIds.value.size >= 2) "選択した${selectedIds.value.size}件でまとめを作成" else "2件以上選んでまとめを作成",
                    Modifier.fillMaxWidth(),
                    { if (selectedIds.value.size >= 2) onCreateCollection() }
                )
                Spacer(Modifier.height(10.dp))
            }
            reviewableNotes.sortedByDescending { note -> note.createdAt }.forEach { note ->
                if (selectMode.value) {
                    StudyNoteSelectableRow(
                        note,
                        note.id in selectedIds.value,
                        {
                            // This toggles the shared set directly rather than going through
                            // onNoteClick. Emptying the selection here keeps selection mode on,
                            // while the onNoteClick path leaves it.
                            selectedIds.value = if (note.id in selectedIds.value) {
                                selectedIds.value - note.id
                            } else {
                                selectedIds.value + note.id
                            }
                        }
                    )
                } else {
                    // Outside selection mode a row tap goes to the tab's onNoteClick, which opens
                    // the note.
                    StudyNoteListRow(note, { onNoteClick(note.id) })
                }
                // Selectable rows get 8 dp between them, and plain rows rely on their own spacing.
                Spacer(Modifier.height(if (selectMode.value) 8.dp else 0.dp))
            }
            // This message appears only when nothing is left unreviewed but something reviewed is
            // listed below, so an empty course never shows it.
            if (!selectMode.value && reviewableNotes.isEmpty() && (reviewedGroups.isNotEmpty() || reviewedStandaloneNotes.isNotEmpty())) {
                EmptyMessage(
                    "未復習のノートはありません",
                    "復習済みのまとめと単体ノートは下に整理しています。"
                )
                Spacer(Modifier.height(10.dp))
            }
            if (!selectMode.value && reviewedGroups.isNotEmpty()) {
                // The positional arguments are the groups, their expanded flag, the toggle, the
                // collection opener, the note opener and the block title.
                StudyReviewedLessonGroupsCompact(
                    reviewedGroups,
                    reviewedGroupsExpanded.value,
                    { reviewedGroupsExpanded.value = !reviewedGroupsExpanded.value },
                    { collection -> onOpenCollection(collection) },
                    onNoteClick,
                    "復習済みのまとめ"
                )
                Spacer(Modifier.height(10.dp))
            }
            // Reviewed notes already shown inside a reviewed lesson group are left out, so no note
            // appears in both blocks.
            if (!selectMode.value && reviewedStandaloneNotes.isNotEmpty()) {
                StudyReviewedNotesCompact(
                    reviewedStandaloneNotes,
                    reviewedNotesExpanded.value,
                    { reviewedNotesExpanded.value = !reviewedNotesExpanded.value },
                    onNoteClick
                )
                Spacer(Modifier.height(10.dp))
            }
        }

    }
}
