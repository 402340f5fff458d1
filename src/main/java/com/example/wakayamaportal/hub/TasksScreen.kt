/*
 * Renders the task tab. It derives active, completed, important and seven-day lists from the hub
 * state, shows them under four filter tiles with a text and course search, and lists the result as
 * headed groups in one lazy column. Filter, search and open-dialog state live in saveable state
 * inside TasksTab, and changes to task data leave only through the callback parameters. The
 * grouped list is rebuilt on each recomposition from the selected filter and then narrowed by the
 * search, so tile counts ignore the search while the toolbar and sheet counts include it. Dialogs
 * for details, manual create, edit, delete and bulk completion are drawn after the column and
 * appear when their key or flag is set.
 */
package com.example.wakayamaportal.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import java.util.Locale

/**
 * Stateful tab composable: the caller supplies the state and callbacks, and initialTaskFocusKey,
 * when it matches a displayed task, opens that task's details once.
 */
@Composable
fun TasksTab(
    uiState: HubUiState,
    onOpenMoodle: () -> Unit,
    onOpenTask: (HubTask) -> Unit,
    onAddManualTask: (String, String, Long?, String, List<String>, String) -> Unit,
    onUpdateManualTask: (String, String, String, Long?, String, List<String>, String) -> Unit,
    onDeleteManualTask: (String) -> Unit,
    onToggleTaskImportant: (String) -> Unit,
    onToggleTaskDone: (String) -> Unit,
    onMarkTasksDone: (Set<String>) -> Unit,
    onSyncMoodle: () -> Unit,
    initialTaskFocusKey: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubTheme.current
    // The clock is read only when this function recomposes, so the groups and the seven-day cutoff
    // stay fixed between recompositions.
    val nowMillis = System.currentTimeMillis()
    val presentationTasks = uiState.tasks.collapseMoodleEventVariants()
    // The active list is built from the collapsed list, not from uiState.tasks, so every derived
    // list below uses the same task keys as the rows.
    val activeTasks = presentationTasks.filterActiveMoodleTasks(nowMillis)
    // Newest status change first, with ties broken by the later due date; under
    // compareByDescending a null timestamp sorts after every non-null one.
    val completedTasks = presentationTasks
        .filter { task -> task.status == TaskStatus.DONE }
        .sortedWith(compareByDescending<HubTask> { task -> task.statusUpdatedAt }.thenByDescending { task -> task.dueAtMillis })
    val importantTasks = activeTasks.filter { task -> task.isImportant }.sortedWith(DueFirstSort)
    // The cutoff is now plus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. There is no lower bound, so
    // an active task already past due also counts, and a task with a null due date fails the ==
    // true check.
    val weekTasks = activeTasks
        .filter { task -> task.dueAtMillis?.let { due -> due <= nowMillis + 7L * 24L * 60L * 60L * 1000L } == true }
        .sortedWith(DueFirstSort)

    // The first six values and the previous* copies are rememberSaveable, so they are restored
    // after configuration changes.
    var selectedFilter by rememberSaveable { mutableStateOf(MoodleTaskFilter.ALL) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var searchCourse by rememberSaveable { mutableStateOf<String?>(null) }
    // These copies record the filter and search last scrolled for; because they are saved, a
    // restored screen does not jump back to the top.
    var previousFilter by rememberSaveable { mutableStateOf(MoodleTaskFilter.ALL) }
    var previousSearchQuery by rememberSaveable { mutableStateOf("") }
    var previousSearchCourse by rememberSaveable { mutableStateOf<String?>(null) }
    var showSearchTools by rememberSaveable { mutableStateOf(false) }
    var showManualCreate by rememberSaveable { mutableStateOf(false) }
    var selectedTaskKey by rememberSaveable { mutableStateOf<String?>(null) }
    var taskBeingEdited by rememberSaveable { mutableStateOf<String?>(null) }
    var taskBeingDeleted by rememberSaveable { mutableStateOf<String?>(null) }
    var consumedTaskFocusKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, unlike its neighbours, so a pending bulk-completion confirmation is lost
    // when the activity is recreated.
    var completionCandidateKeys by remember { mutableStateOf<Set<String>?>(null) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val courses = uiState.courses
    // Reloaded only when the course list changes; if the load throws, an empty CourseVisibility()
    // is used instead.
    val visibility = remember(courses) {
        runCatching { CourseVisibilityStore(context).load() }.getOrDefault(CourseVisibility())
    }
    // Example: courses titled " Math ", "Math" and "" become one option "Math", because titles are
    // trimmed, blank titles are dropped and distinctBy keeps only the first entry per exact title.
    // Sorting uses the Locale.JAPAN lowercase form.
    val taskCourseOptions = uiState.courses
        .mapNotNull { course ->
            val title = course.title.trim()
            if (title.isBlank()) {
                null
            } else {
                ManualCourseOption(
                    title = title,
                    url = course.url,
                    hidden = visibility.isHidden(title),
                )
            }
        }
        .distinctBy { option -> option.title }
        .sortedBy { option -> option.title.lowercase(Locale.JAPAN) }
    // While a non-ALL filter is active, back resets the filter instead of leaving the screen. Once
    // the filter is ALL, the handler is disabled and back goes to the next handler.
    BackHandler(enabled = selectedFilter != MoodleTaskFilter.ALL) {
        selectedFilter = MoodleTaskFilter.ALL
    }
    // The key is looked up among presentation tasks. If nothing matches, the effect below does
    // nothing and the focus key is not marked as used.
    val focusedTask = presentationTasks.firstOrNull { task -> task.key == initialTaskFocusKey }
    // Opens the requested task once, clearing filters so that it is visible in the list.
    LaunchedEffect(initialTaskFocusKey, focusedTask?.key) {
        val task = focusedTask
        if (task != null && initialTaskFocusKey != consumedTaskFocusKey) {
            searchQuery = ""
            searchCourse = null
            // Done tasks are missing from every active group, so the DONE filter is needed to make
            // the focused task show in the list.
            selectedFilter =
                if (task.status == TaskStatus.DONE) MoodleTaskFilter.DONE else MoodleTaskFilter.ALL
            selectedTaskKey = task.key
            // Set to the task's key, which equals initialTaskFocusKey here; the request is skipped
            // on later runs, including after state restoration.
            consumedTaskFocusKey = task.key
        }
    }

    // Scrolls only on a real change. The first run, where the values still equal the saved copies,
    // leaves the scroll position alone.
    LaunchedEffect(selectedFilter, searchQuery, searchCourse) {
        if (selectedFilter != previousFilter || searchQuery != previousSearchQuery || searchCourse != previousSearchCourse) {
            listState.scrollToItem(0)
            previousFilter = selectedFilter
            previousSearchQuery = searchQuery
            previousSearchCourse = searchCourse
        }
    }
    // ALL splits the active tasks into the groups built by groupMoodleTasks; every other filter
    // gives one group whose title is also used for its header colour below.
    val groups = when (selectedFilter) {
        MoodleTaskFilter.ALL -> groupMoodleTasks(activeTasks, nowMillis)
        MoodleTaskFilter.IMPORTANT -> listOf(MoodleTaskGroup("重要", "", importantTasks))
        MoodleTaskFilter.WEEK -> listOf(MoodleTaskGroup("7日以内", "", weekTasks))
        MoodleTaskFilter.DONE -> listOf(MoodleTaskGroup("完了", "", completedTasks))
    }.map { group ->
        group.copy(
            tasks = group.tasks.filter { task ->
                        matchesTaskSearch(task.title, task.courseTitle, searchQuery, searchCourse)
            },
        )
    }.filter { group -> group.tasks.isNotEmpty() }
    // Course choices for the search sheet are built from task course titles and hub course titles
    // together, so a course with no tasks can still be picked.
    val taskCourses = remember(presentationTasks, courses) {
        taskSearchCourses(presentationTasks.map { task -> task.courseTitle } + uiState.courses.map { course -> course.title })
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .pelbeNixBackdrop(colors)
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlainHeader("タスク", "", modifier = Modifier.weight(1f))
            // Sets only a flag; the create dialog itself is drawn after the column.
            AppAction("追加", { showManualCreate = true }, symbol = UiSymbol.Plus, primary = true)
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("task-list"),
            state = listState,
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item(key = "overview") {
                Column(
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The ALL tile always selects ALL. The other three tiles go through
                        // toggleFilter with their own filter.
                        TaskCountTile("未完了", activeTasks.size, selectedFilter == MoodleTaskFilter.ALL, UiSymbol.Tasks, { selectedFilter = MoodleTaskFilter.ALL }, modifier = Modifier.weight(1f))
                        TaskCountTile("7日以内", weekTasks.size, selectedFilter == MoodleTaskFilter.WEEK, UiSymbol.Calendar, { selectedFilter = selectedFilter.toggleFilter(MoodleTaskFilter.WEEK) }, modifier = Modifier.weight(1f))
                        TaskCountTile("重要", importantTasks.size, selectedFilter == MoodleTaskFilter.IMPORTANT, UiSymbol.Star, { selectedFilter = selectedFilter.toggleFilter(MoodleTaskFilter.IMPORTANT) }, modifier = Modifier.weight(1f))
                        TaskCountTile("完了", completedTasks.size, selectedFilter == MoodleTaskFilter.DONE, UiSymbol.Check, { selectedFilter = selectedFilter.toggleFilter(MoodleTaskFilter.DONE) }, modifier = Modifier.weight(1f))
                    }
                }
            }
            item(key = "search") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = pelbeNixShape(12),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) {
                        TaskSearchToolbar(
                            searchQuery,
                            searchCourse,
                            groups.sumOf { group -> group.tasks.size },
                            { showSearchTools = true },
                            { searchQuery = "" },
                            { searchCourse = null },
                        )
                    }
                }
            }

            // Shown only while the hub state carries a storage error message.
            uiState.taskStorageError?.let { error ->
                item(key = "storage-error") {
                    Text(
                        text = error,
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            // Lazy keys must be unique, so group titles must differ between groups and a task key
            // must appear only once across all groups.
            groups.forEach { group ->
                item(key = "group:${group.title}") {
                    // The header and the rows below are separate lazy items, each wrapped in
                    // TaskCourseListSurface with different flags.
                    TaskCourseListSurface(true, false, Modifier.padding(top = 12.dp)) {
                        Row(
                            modifier = Modifier
                                .padding(
                                    start = 12.dp,
                                    top = if (group.title == "期限切れ") 4.dp else 12.dp,
                                    end = 4.dp,
                                    bottom = if (group.title == "期限切れ") 0.dp else 4.dp,
                                )
                                .heightIn(min = if (group.title == "期限切れ") 40.dp else 0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "${group.title}  ${group.tasks.size}",
                                modifier = Modifier.weight(1f),
                                color = when (group.title) {
                                    "今日" -> colors.semantic.caution
                                    "明日" -> colors.semantic.caution
                                    "7日以内" -> colors.semantic.caution
                                    "完了" -> colors.semantic.positive
                                    "重要" -> colors.semantic.caution
                                    "期限切れ" -> colors.semantic.critical
                                    else -> colors.primary
                                },
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 24.sp,
                            )
                            // Only the "期限切れ" group gets a bulk menu.
                            if (group.title == "期限切れ") {
                                // Menu state belongs to this lazy item, so it resets when the item
                                // leaves composition.
                                var menuExpanded by remember { mutableStateOf(false) }
                                Box {
                                    IconButton(
                                        onClick = { menuExpanded = true },
                                        modifier = Modifier
                                            .size(48.dp)
                                            .semantics { contentDescription = "期限切れの操作" },
                                    ) {
                                        AppIcon(UiSymbol.More, tint = colors.muted, modifier = Modifier.size(20.dp))
                                    }
                                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                                        DropdownMenuItem(
                                            text = { Text("まとめて完了") },
                                            onClick = {
                                                menuExpanded = false
                                                completionCandidateKeys = expandMoodleTaskKeysForCompletion(
                                                    uiState.tasks,
                                                    group.tasks.map { task -> task.key }.toSet(),
                                                )
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The last row gets no divider, and TaskCourseListSurface is told it is the last
                // row.
                itemsIndexed(group.tasks, key = { _, task -> "task:${task.key}" }) { index, task ->
                    TaskCourseListSurface(false, index == group.tasks.lastIndex) {
                        TaskListRow(
                            task = task,
                            onDetails = { selectedTaskKey = task.key },
                            onToggleImportant = onToggleTaskImportant,
                            onToggleDone = onToggleTaskDone,
                            showDivider = index != group.tasks.lastIndex,
                        )
                    }
                }
            }

            // Shown only when no group is left after filtering and searching.
            if (groups.isEmpty()) {
                item(key = "empty") {
                    // Built once as a lambda so the same content can go into either container
                    // below.
                    val emptyState = @Composable {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(if (colors.isDesk) 16.dp else 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The message depends on the raw task list. If tasks exist but none
                            // pass the filter or search, the second wording is shown even on the
                            // ALL filter.
                            Text(
                                text = if (uiState.tasks.isEmpty()) "タスクがありません" else "この条件のタスクはありません",
                                color = colors.primary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 24.sp,
                            )
                            Text(
                                text = if (uiState.tasks.isEmpty()) "右上の「追加」から登録できます。Moodleの課題は同期して確認できます。" else "上の条件を切り替えるか、検索・科目の絞り込みを解除してください。",
                                color = colors.muted,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                            )
                            // The reset action is offered only when a search, course or non-ALL
                            // filter is active, since otherwise it would change nothing.
                            if (searchQuery.isNotBlank() || searchCourse != null || selectedFilter != MoodleTaskFilter.ALL) {
                                AppAction("未完了の全タスクに戻る", {
                                    searchQuery = ""
                                    searchCourse = null
                                    selectedFilter = MoodleTaskFilter.ALL
                                })
                            }
                        }
                    }
                    // colors.isDesk decides whether the empty state sits on a card surface or in a
                    // plain padded box.
                    if (colors.isDesk) {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            shape = pelbeNixShape(12),
                            color = MaterialTheme.colorScheme.surface,
                        ) { emptyState() }
                    } else {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp, bottom = 4.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { emptyState() }
                    }
                }
            }

            // The Moodle panel is always the last item, whether or not any group is shown.
            item(key = "sync") {
                Column(modifier = Modifier.padding(top = 16.dp)) {
                    MoodleControlPanel(
                        configured = uiState.syncState.moodleCalendarUrlConfigured,
                        lastSyncAtMillis = uiState.syncState.lastTaskSyncAtMillis,
                        onOpenMoodle = onOpenMoodle,
                        onSyncMoodle = onSyncMoodle,
                    )
                }
            }
        }
    }

    // The task is looked up again on each recomposition. If it disappears from presentationTasks,
    // the dialog is hidden but selectedTaskKey stays set, so it reappears if the task comes back.
    selectedTaskKey?.let { key ->
        presentationTasks.firstOrNull { task -> task.key == key }?.let { task ->
            TaskDetailDialog(
                task,
                { selectedTaskKey = null },
                { onOpenTask(task) },
                onToggleTaskImportant,
                onToggleTaskDone,
                if (task.isManualTask()) {
                    { taskBeingEdited = task.key }
                } else {
                    // Non-manual tasks get null edit and delete actions.
                    null
                },
                if (task.isManualTask()) {
                    { taskBeingDeleted = task.key }
                } else {
                    null
                },
            )
        }
    }

    completionCandidateKeys?.let { keys ->
        val targetTasks = uiState.tasks.filter { task -> keys.contains(task.key) && task.status != TaskStatus.DONE }
        AlertDialog(
            onDismissRequest = { completionCandidateKeys = null },
            confirmButton = {
                AppAction(
                    "アプリ内で完了",
                    {
                        // The candidate set is cleared first so the dialog closes. The callback is
                        // skipped when nothing is left to complete.
                        completionCandidateKeys = null
                        if (targetTasks.isNotEmpty()) {
                            onMarkTasksDone(targetTasks.map { task -> task.key }.toSet())
                        }
                    },
                    primary = true,
                    tone = ActionTone.POSITIVE,
                )
            },
            dismissButton = {
                AppAction("キャンセル", { completionCandidateKeys = null })
            },
            title = { Text("完了にしますか？") },
            text = {
                Text("関連する同じイベントを含む${targetTasks.size}件を対象にします。Moodleへの提出や受験は行いません。完了一覧から未完了へ戻せます。")
            },
        )
    }

    // The sheet writes the query and course straight into the saveable state, which triggers the
    // scroll-to-top effect above.
    if (showSearchTools) {
        TaskSearchSheet(
            searchQuery,
            { searchQuery = it },
            searchCourse,
            { searchCourse = it },
            taskCourses,
            { showSearchTools = false },
            groups.sumOf { group -> group.tasks.size },
        )
    }

    // A null task puts ManualTaskDialog into create mode; the dialog closes only after
    // onAddManualTask returns.
    if (showManualCreate) {
        ManualTaskDialog(
            taskCourseOptions,
            null,
            { showManualCreate = false },
            { title, course, dueAt, url, images, body ->
                onAddManualTask(title, course, dueAt, url, images, body)
                showManualCreate = false
            },
        )
    }

    // Edit and delete look tasks up in uiState.tasks, not in the collapsed list, and show nothing
    // if the key is no longer present.
    taskBeingEdited?.let { key ->
        uiState.tasks.firstOrNull { task -> task.key == key }?.let { task ->
            ManualTaskDialog(
                taskCourseOptions,
                task,
                { taskBeingEdited = null },
                { title, course, dueAt, url, images, body ->
                    onUpdateManualTask(task.key, title, course, dueAt, url, images, body)
                    taskBeingEdited = null
                },
            )
        }
    }

    taskBeingDeleted?.let { key ->
        uiState.tasks.firstOrNull { task -> task.key == key }?.let { task ->
            DeleteManualTaskDialog(
                task,
                { taskBeingDeleted = null },
                {
                    // selectedTaskKey is also cleared, so the detail dialog that opened the delete
                    // does not stay open.
                    onDeleteManualTask(task.key)
                    taskBeingDeleted = null
                    selectedTaskKey = null
                },
            )
        }
    }
}
