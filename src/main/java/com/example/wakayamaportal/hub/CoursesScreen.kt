/*
 * Shows the courses tab as two views in one composable: a searchable list of course titles, and a
 * detail view of one selected course that switches between its open and its done tasks. Titles
 * come from the offered courses plus titles derived from tasks, matched against the offered list,
 * so a task is grouped under the same title the list shows. The selected course, the search text
 * and the keys of tasks being viewed, edited or deleted are kept in saveable state. The dialogs at
 * the end look their task up by key again on every composition.
 */
package com.example.wakayamaportal.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape

import java.util.Locale

/**
 * The two manual-task callbacks are optional; when either is null, the detail dialog gets no edit
 * or delete action and the matching dialog below is skipped.
 */
@Composable
fun CoursesTab(
    uiState: HubUiState,
    onOpenMoodle: () -> Unit,
    onOpenMoodleCourse: (HubCourse) -> Unit,
    onOpenTask: (HubTask) -> Unit,
    onToggleTaskImportant: (String) -> Unit,
    onToggleTaskDone: (String) -> Unit,
    onSyncMoodle: () -> Unit,
    modifier: Modifier = Modifier,
    onUpdateManualTask: ((String, String, String, Long?, String, List<String>, String) -> Unit)? = null,
    onDeleteManualTask: ((String) -> Unit)? = null
) {
    val colors = LocalHubTheme.current
    val courseVisibility = rememberCourseVisibility()
    // Null means the course list is shown; any title switches the whole column to that course's
    // detail view.
    var selectedCourseTitle by rememberSaveable { mutableStateOf<String?>(null) }
    var courseSearchQuery by rememberSaveable { mutableStateOf("") }
    // Records the last query that already caused a scroll reset. After state is restored, both
    // values come back equal, so the restarted effect below does not jump the list back to the
    // top.
    var previousCourseSearchQuery by rememberSaveable { mutableStateOf("") }
    // Falls back to open tasks whenever another course is opened.
    var showDone by rememberSaveable(selectedCourseTitle) { mutableStateOf(false) }
    // Done tasks in the detail view are read from this full list, not from the time-filtered one
    // below.
    val allTasks = uiState.tasks.collapseMoodleEventVariants()
    // The cutoff is read from the clock on each recomposition, so tasks leave the active set only
    // when the tab recomposes.
    val activeTasks = allTasks.filterActiveMoodleTasks(System.currentTimeMillis())
    val offerCourseTitles = uiState.courses.map { it.title }
    // Maps a task to a title from the offered courses where one matches, so the task grouping and
    // the list titles share the same keys.
    fun courseOf(task: HubTask): String = canonicalCourseTitle(displayCourseTitle(task), offerCourseTitles)
    // Builds the title list from both sources, drops blank titles, keeps one copy of each and
    // sorts by the Japanese-locale lowercase form; for example "B", "a", "B" gives "a", "B".
    val courseTitles = (offerCourseTitles + allTasks.map { courseOf(it) })
        .filter(String::isNotBlank)
        .distinct()
        .sortedBy { it.lowercase(Locale.JAPAN) }
    val visibility = courseVisibility.value
    // Hidden titles are removed only here; the full courseTitles list is still given to the
    // visibility button and dialog so hidden courses can be shown again.
    val visibleCourseTitles = courseTitles.filterNot { visibility.isHidden(it) }
    // Plain remember, not rememberSaveable, so this dialog is closed again after the state is
    // recreated.
    var showCourseVisibilityDialog by remember { mutableStateOf(false) }
    // Only active tasks are grouped, so list counts and next due times ignore done or filtered-out
    // tasks.
    val courseTasks = activeTasks.groupBy { courseOf(it) }
    // These three hold task keys rather than tasks so they can be saved as strings; each is null
    // when its dialog is closed.
    var taskDetailKey by rememberSaveable { mutableStateOf<String?>(null) }
    var editingTaskKey by rememberSaveable { mutableStateOf<String?>(null) }
    var deletingTaskKey by rememberSaveable { mutableStateOf<String?>(null) }
    val courseListState = rememberLazyListState()

    // Scrolls the course list to the top only when the query really differs from the one last
    // handled.
    LaunchedEffect(courseSearchQuery) {
        if (courseSearchQuery != previousCourseSearchQuery) {
            courseListState.scrollToItem(0)
            previousCourseSearchQuery = courseSearchQuery
        }
    }
    // Enabled only in the detail view, where Back returns to the list; in the list view Back is
    // left to the default handling.
    BackHandler(enabled = selectedCourseTitle != null) {
        selectedCourseTitle = null
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pelbeNixBackdrop(colors)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        if (selectedCourseTitle == null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The subtitle stays empty until the timetable reports at least one subject.
                PlainHeader(
                    title = "科目",
                    subtitle = if (uiState.timetableSnapshot.subjectCount > 0) {
                        "登録 ${uiState.timetableSnapshot.subjectCount} 科目・${uiState.timetableSnapshot.totalCredits} 単位"
                    } else {
                        ""
                    },
                    modifier = Modifier.weight(1f)
                )
                CourseVisibilityButton(
                    courseTitles,
                    courseVisibility,
                    { selectedCourseTitle = it },
                    true
                )
            }
            AppSearchField(
                query = courseSearchQuery,
                onQueryChange = { courseSearchQuery = it },
                placeholder = "科目を検索",
                modifier = Modifier.fillMaxWidth().testTag("course-search")
            )
            // Both the title and the query go through taskSearchKey, so they are compared in the
            // same normalized form.
            val filteredTitles = visibleCourseTitles.filter {
                taskSearchKey(it).contains(taskSearchKey(courseSearchQuery))
            }
            // Courses with open tasks come first, most tasks at the top, with ties in title order;
            // for example A with 3, B with 1 and C with 3 gives A, C, B.
            val withTasks = filteredTitles
                .filter { !courseTasks[it].isNullOrEmpty() }
                .sortedWith(
                    compareByDescending<String> { courseTasks[it].orEmpty().size }
                        .thenBy { it.lowercase(Locale.JAPAN) }
                )
            // Keeps the alphabetical order already applied to courseTitles.
            val withoutTasks = filteredTitles.filter { courseTasks[it].isNullOrEmpty() }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("course-list"),
                state = courseListState,
                contentPadding = PaddingValues(bottom = 28.dp)
            ) {
                // A group adds its header and rows only when it has courses. The "group:" and
                // "course:" prefixes keep header keys apart from row keys in the same list.
                listOf(
                    "未完了あり" to withTasks,
                    "その他の科目" to withoutTasks
                ).forEach { (groupTitle, groupCourses) ->
                    if (groupCourses.isNotEmpty()) {
                        item(key = "group:$groupTitle") {
                            TaskCourseListSurface(true, false, Modifier.padding(top = 12.dp)) {
                                Text(
                                    groupTitle,
                                    modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                                    color = colors.primary,
                                    fontSize = 17.sp,
                                    lineHeight = 24.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // Row keys are unique because courseTitles holds each title once. first is
                        // false because the group header item above already forms the top of the
                        // surface.
                        itemsIndexed(
                            groupCourses,
                            key = { _, course -> "course:$course" }
                        ) { index, course ->
                            TaskCourseListSurface(
                                first = false,
                                last = index == groupCourses.lastIndex
                            ) {
                                CourseListRow(
                                    title = course,
                                    count = courseTasks[course].orEmpty().size,
                                    nextDueAtMillis = courseTasks[course].orEmpty().mapNotNull { it.dueAtMillis }.minOrNull(),
                                    onClick = { selectedCourseTitle = course },
                                    showDivider = index != groupCourses.lastIndex
                                )
                            }
                        }
                    }
                }
                // Added only when the search and visibility filters leave no course; the text
                // depends on whether a query is typed.
                if (filteredTitles.isEmpty()) {
                    item(key = "empty") {
                        val emptyContent: @Composable () -> Unit = {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(if (colors.isDesk) 16.dp else 4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    if (courseSearchQuery.isBlank()) "表示できる科目がありません" else "一致する科目がありません",
                                    color = colors.primary,
                                    fontSize = 17.sp,
                                    lineHeight = 24.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    if (courseSearchQuery.isBlank()) {
                                        "Moodle同期で科目を取得できます。非表示の科目がある場合は下のボタンか右上の絞り込みから戻せます。"
                                    } else {
                                        "科目名の一部で検索するか、検索をクリアしてください。"
                                    },
                                    color = colors.muted,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp
                                )
                                // Offered only with no query and at least one hidden course,
                                // because in that case hiding is the only reason the list can be
                                // empty.
                                if (courseSearchQuery.isBlank() && courseVisibility.value.hidden.isNotEmpty()) {
                                    AppAction(
                                        text = "表示する科目を開く（非表示 ${courseVisibility.value.hidden.size}）",
                                        symbol = UiSymbol.Filter,
                                        onClick = { showCourseVisibilityDialog = true }
                                    )
                                }
                            }
                        }
                        // Desk-style themes wrap the empty message in a surface; other themes show
                        // it as a plain column.
                        if (colors.isDesk) {
                            Surface(
                                Modifier.fillMaxWidth().padding(top = 12.dp),
                                pelbeNixShape(12),
                                MaterialTheme.colorScheme.surface
                            ) {
                                emptyContent()
                            }
                        } else {
                            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
                                emptyContent()
                            }
                        }
                    }
                }
                // The sync panel is always the last item, so it stays reachable even when no
                // course is listed.
                item(key = "sync") {
                    Column(modifier = Modifier.padding(top = 12.dp)) {
                        MoodleControlPanel(
                            configured = uiState.syncState.moodleCalendarUrlConfigured,
                            lastSyncAtMillis = uiState.syncState.lastCourseSyncAtMillis,
                            onOpenMoodle = onOpenMoodle,
                            onSyncMoodle = onSyncMoodle
                        )
                    }
                }
            }
        } else {
            // Copied into a local val because a delegated var cannot be smart-cast; this branch
            // runs only while the title is non-null.
            val courseName = requireNotNull(selectedCourseTitle)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppAction(
                    text = "科目一覧",
                    symbol = UiSymbol.Back,
                    onClick = { selectedCourseTitle = null }
                )
            }
            // Keying on the course gives each course its own detailListState, so opening another
            // course starts at the top.
            key(courseName) {
                val detailListState = rememberLazyListState()
                // Open tasks come from the time-filtered active list. Done tasks are taken from
                // all tasks, so they are not limited by that filter. Both lists are sorted with
                // DueFirstSort.
                val tasks = courseTasks[courseName].orEmpty().sortedWith(DueFirstSort)
                // Only tasks whose status is DONE and whose mapped title equals the open course
                // are listed.
                val doneTasks = allTasks.filter { it.status == TaskStatus.DONE && courseOf(it) == courseName }.sortedWith(DueFirstSort)
                val shown = if (showDone) doneTasks else tasks
                // May be null when no offered course matches; the heading's Moodle action then
                // opens Moodle in general instead of a course page.
                val course = uiState.courses.findBestCourseMatch(courseName)

                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().testTag("course-detail"),
                    state = detailListState,
                    contentPadding = PaddingValues(bottom = 28.dp)
                ) {
                    item(key = "heading") {
                        CourseDetailHeader(
                            title = courseName,
                            count = tasks.size,
                            nextDueAtMillis = tasks.mapNotNull { it.dueAtMillis }.minOrNull(),
                            onOpenMoodle = { course?.let(onOpenMoodleCourse) ?: onOpenMoodle() }
                        )
                    }
                    item(key = "filters") {
                        // Index 1 selects done tasks. showDone is keyed on the selected title, so
                        // it falls back to open tasks when another course is opened.
                        AppSegmentedControl(
                            labels = listOf("未完了 ${tasks.size}", "完了 ${doneTasks.size}"),
                            selectedIndex = if (showDone) 1 else 0,
                            onSelected = { showDone = it == 1 },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        )
                    }
                    if (shown.isEmpty()) {
                        item(key = "empty") {
                            val message = if (showDone) "完了済みのタスクはありません。" else "この科目の未完了タスクはありません。"
                            if (colors.isDesk) {
                                Surface(Modifier.fillMaxWidth(), pelbeNixShape(12), MaterialTheme.colorScheme.surface) {
                                    Text(message, modifier = Modifier.padding(16.dp), color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
                                }
                            } else {
                                Text(message, modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp), color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                    // first is tied to index 0 here because this surface group has no header item
                    // above it.
                    itemsIndexed(
                        shown,
                        key = { _, task -> "task:${task.key}" }
                    ) { i, task ->
                        TaskCourseListSurface(
                            first = i == 0,
                            last = i == shown.lastIndex
                        ) {
                            TaskListRow(
                                task = task,
                                onDetails = { taskDetailKey = task.key },
                                onToggleImportant = onToggleTaskImportant,
                                onToggleDone = onToggleTaskDone,
                                showDivider = i != shown.lastIndex
                            )
                        }
                    }
                }
            }
        }
    }
    // Looks the task up in the collapsed list each time; if no task has the key, no dialog is
    // drawn.
    taskDetailKey?.let { detailKey ->
        val task = allTasks.firstOrNull { it.key == detailKey } ?: return@let
        TaskDetailDialog(
            task = task,
            onDismiss = { taskDetailKey = null },
            onOpen = { onOpenTask(task) },
            onToggleImportant = onToggleTaskImportant,
            onToggleDone = onToggleTaskDone,
            onEditManualTask = if (task.isManualTask() && onUpdateManualTask != null) {
                { taskDetailKey = null; editingTaskKey = task.key }
            } else {
                null
            },
            onDeleteManualTask = if (task.isManualTask() && onDeleteManualTask != null) {
                { deletingTaskKey = task.key }
            } else {
                null
            }
        )
    }
    // Skipped when no update callback was given, even if a key is set.
    editingTaskKey?.let { editKey ->
        if (onUpdateManualTask == null) return@let
        // Edit and delete look the task up in uiState.tasks directly, not in the collapsed list
        // used for the detail dialog.
        val task = uiState.tasks.firstOrNull { it.key == editKey } ?: return@let
        // Course choices are trimmed offered titles with blanks dropped, one entry per title (the
        // first one kept), sorted like the course list; each choice records whether that course is
        // currently hidden.
        val courseOptions = uiState.courses.mapNotNull { course ->
            course.title.trim()
                .takeIf(String::isNotBlank)
                ?.let { ManualCourseOption(it, course.url, courseVisibility.value.isHidden(it)) }
        }.distinctBy { it.title }
            .sortedBy { it.title.lowercase(Locale.JAPAN) }
        ManualTaskDialog(
            courseOptions = courseOptions,
            initialTask = task,
            onDismiss = { editingTaskKey = null },
            onSave = { title, course, dueAt, url, images, body ->
                onUpdateManualTask(task.key, title, course, dueAt, url, images, body)
                editingTaskKey = null
            }
        )
    }
    // Skipped when no delete callback was given, even if a key is set.
    deletingTaskKey?.let { deleteKey ->
        if (onDeleteManualTask == null) return@let
        val task = uiState.tasks.firstOrNull { it.key == deleteKey } ?: return@let
        DeleteManualTaskDialog(
            task = task,
            onDismiss = { deletingTaskKey = null },
            onConfirm = {
                onDeleteManualTask(task.key)
                deletingTaskKey = null
                taskDetailKey = null
            }
        )
    }
    if (showCourseVisibilityDialog) {
        // Gets every title, hidden ones included; choosing a course here sets the selection, which
        // switches the tab to that course's detail view.
        CourseVisibilityDialog(
            courseNames = courseTitles,
            visibility = courseVisibility.value,
            onChange = courseVisibility::update,
            onOpenCourse = { selectedCourseTitle = it },
            onDismiss = { showCourseVisibilityDialog = false }
        )
    }
}
