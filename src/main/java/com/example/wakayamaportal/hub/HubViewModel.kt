/*
 * Holds the hub screen's state (tasks, courses, schedules, sync info) as a StateFlow rebuilt from
 * HubLocalStore, and sends task edits back to that store. Most edits write to the store, reload
 * the whole state through refresh, record the change with IncrementalSyncManager, then ask
 * AppBackupManager for a cloud sync. Done and reopen changes are shown in memory first, then saved
 * on the IO dispatcher under HubTaskSyncCoordinator's snapshot lock. An AtomicBoolean lets only
 * one such status write run at a time. Read failures become an error message in the state instead
 * of exceptions.
 */
package com.example.wakayamaportal.hub

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.sync.IncrementalSyncManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HubViewModel(application: Application) : AndroidViewModel(application) {
    private val store = HubLocalStore(application.applicationContext)
    /**
     * Set by compareAndSet when toggleTaskDone or markTasksDone starts, and cleared on their early
     * returns or in the coroutine's finally block; a call made while it is set is dropped, not
     * queued.
     */
    private val taskStatusWriteRunning = AtomicBoolean(false)
    /**
     * loadState reads from store during construction, so store must be declared above this line.
     */
    private val _uiState = MutableStateFlow(loadState())
    val uiState: StateFlow<HubUiState> = _uiState.asStateFlow()

    fun selectTab(tab: HubTab) {
        // Changes only the tab; nothing is reloaded from the store.
        _uiState.value = _uiState.value.copy(selectedTab = tab)
    }

    fun refresh() {
        // Passes the current tab, because loadState's default would reset the screen to HOME.
        _uiState.value = loadState(_uiState.value.selectedTab)
    }

    fun saveMoodleCalendarUrl(url: String) {
        store.saveMoodleCalendarUrl(url)
        refresh()
    }

    fun addManualTask(title: String, courseTitle: String, dueAtMillis: Long?, courseUrl: String = "", imageUris: List<String> = emptyList(), taskBody: String = "") {
        store.addManualTask(title, courseTitle, dueAtMillis, courseUrl, imageUris, taskBody)
        refresh()
        // Records every manual task now in state, not only the one just added.
        _uiState.value.tasks.filter { it.sourceType == "manual" }.forEach { task ->
            IncrementalSyncManager.recordTaskSource(getApplication(), task)
        }
        syncSharedData()
    }

    fun updateManualTask(taskKey: String, title: String, courseTitle: String, dueAtMillis: Long?, courseUrl: String = "", imageUris: List<String> = emptyList(), taskBody: String = "") {
        store.updateManualTask(taskKey, title, courseTitle, dueAtMillis, courseUrl, imageUris, taskBody)
        refresh()
        // Only the edited task is recorded, looked up after refresh so the stored values are used.
        _uiState.value.tasks.firstOrNull { it.key == taskKey }?.let { task ->
            IncrementalSyncManager.recordTaskSource(getApplication(), task)
        }
        syncSharedData()
    }

    fun deleteManualTask(taskKey: String) {
        // Looked up before the store call and refresh, so the removed task's data is still on hand
        // for recordTaskDeleted.
        val task = _uiState.value.tasks.firstOrNull { it.key == taskKey }
        store.deleteManualTask(taskKey)
        task?.let { IncrementalSyncManager.recordTaskDeleted(getApplication(), it) }
        refresh()
        syncSharedData()
    }

    fun toggleTaskImportant(taskKey: String) {
        // A failed toggle only reloads state and returns early, so nothing is recorded or synced;
        // the exception is swallowed.
        runCatching { store.toggleTaskImportant(taskKey) }
            .onFailure {
                refresh()
                return
            }
        refresh()
        _uiState.value.tasks.firstOrNull { it.key == taskKey }?.let { task ->
            IncrementalSyncManager.recordTaskImportant(getApplication(), task)
        }
        syncSharedData()
    }

    // Toggles the task together with its related Moodle tasks.
    fun toggleTaskDone(taskKey: String) {
        // If another status write is still running, this tap is ignored.
        if (!taskStatusWriteRunning.compareAndSet(false, true)) return

        val requestedTask = _uiState.value.tasks.firstOrNull { it.key == taskKey }
        if (requestedTask == null) {
            taskStatusWriteRunning.set(false)
            return
        }

        // The expanded key set picks the tasks to change here and is also the key set given to the
        // store below.
        val seedTaskKeys = expandMoodleTaskKeysForCompletion(_uiState.value.tasks, setOf(taskKey))
        val targetTasks = _uiState.value.tasks
            .filter { it.key in seedTaskKeys }
            .associateBy { it.key }
        // Reopen only when every related task is already done.
        val reopen = targetTasks.values.all { it.status == TaskStatus.DONE }
        // Example: related tasks A (DONE) and B (NEW) give reopen = false, so only B changes to
        // DONE and A is left alone; if both were DONE, both would become NEW.
        val changeTaskKeys = targetTasks.values
            .filter { (it.status == TaskStatus.DONE) == reopen }
            .map { it.key }
            .toSet()
        val nextStatus = if (reopen) TaskStatus.NEW else TaskStatus.DONE
        val changedAtMillis = System.currentTimeMillis()
        val changedTasks = targetTasks.values
            .filter { it.key in changeTaskKeys }
            .map { task ->
                // Pairs each updated task with its previous status.
                task.copy(
                    status = nextStatus,
                    statusUpdatedAt = changedAtMillis,
                    isNew = !(nextStatus == TaskStatus.DONE) && task.isNew,
                ) to task.status
            }

        // The UI updates before anything is saved; if saving fails, the refresh in the catch block
        // reloads the stored state and undoes this.
        applyTaskStatusChanges(changedTasks.map { it.first })

        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Staging (new task, previous status) pairs, the store write and remembering
                    // the new statuses run together as one block under the lock.
                    HubTaskSyncCoordinator.withTaskSnapshotLock {
                        IncrementalSyncManager.stageTaskStatuses(getApplication(), changedTasks)
                        if (reopen) {
                            // The store gets every expanded key, including related tasks whose
                            // status was already at the target.
                            store.reopenTasks(seedTaskKeys)
                        } else {
                            store.markTasksDone(seedTaskKeys)
                        }
                        IncrementalSyncManager.rememberTaskStatuses(getApplication(), changedTasks.map { it.first })
                    }
                }
                refresh()
                // Notifications are cancelled only on completion, and for all related tasks,
                // including ones that were already done.
                enqueueCompletionFollowUp(tasksToCancel = if (reopen) emptyList() else targetTasks.values.toList())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("HubViewModel", "Failed to persist task completion", error)
                refresh()
            } finally {
                // Released on success, failure and cancellation alike.
                taskStatusWriteRunning.set(false)
            }
        }
    }

    fun markTasksDone(taskKeys: Set<String>) {
        if (!taskStatusWriteRunning.compareAndSet(false, true)) return
        // Unlike toggleTaskDone, this path never reopens; tasks that are already done are filtered
        // out below.
        val seedTaskKeys = expandMoodleTaskKeysForCompletion(_uiState.value.tasks, taskKeys)
        val completedTasks = _uiState.value.tasks
            .filter { it.key in seedTaskKeys && it.status != TaskStatus.DONE }
        // Nothing is pending, so the flag is released here, since no coroutine will run to clear
        // it.
        if (completedTasks.isEmpty()) {
            taskStatusWriteRunning.set(false)
            return
        }
        val changedAtMillis = System.currentTimeMillis()
        val changedTasks = completedTasks.map { task ->
            task.copy(
                status = TaskStatus.DONE,
                statusUpdatedAt = changedAtMillis,
                isNew = false,
            ) to task.status
        }
        applyTaskStatusChanges(changedTasks.map { it.first })
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    HubTaskSyncCoordinator.withTaskSnapshotLock {
                        IncrementalSyncManager.stageTaskStatuses(getApplication(), changedTasks)
                        store.markTasksDone(seedTaskKeys)
                        IncrementalSyncManager.rememberTaskStatuses(getApplication(), changedTasks.map { it.first })
                    }
                }
                refresh()
                // Only tasks that actually changed here get their notifications cancelled.
                enqueueCompletionFollowUp(tasksToCancel = completedTasks)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("HubViewModel", "Failed to persist bulk task completion", error)
                refresh()
            } finally {
                taskStatusWriteRunning.set(false)
            }
        }
    }

    private fun syncSharedData() {
        AppBackupManager.requestCloudSync(getApplication())
    }

    private fun applyTaskStatusChanges(changedTasks: List<HubTask>) {
        if (changedTasks.isEmpty()) return
        val changedByKey = changedTasks.associateBy { it.key }
        // Changed tasks replace their old copies by key, then the list is re-sorted so it matches
        // loadState's order.
        _uiState.value = _uiState.value.copy(
            tasks = _uiState.value.tasks
                .map { task -> changedByKey[task.key] ?: task }
                .sortedWith(TaskSort),
        )
    }

    private fun enqueueCompletionFollowUp(tasksToCancel: List<HubTask>) {
        // Runs off the main thread; each cancel is wrapped so one failing task does not stop the
        // rest.
        viewModelScope.launch(Dispatchers.IO) {
            syncSharedData()
            if (tasksToCancel.isNotEmpty()) {
                val notificationHelper = TaskNotificationHelper(getApplication())
                tasksToCancel.forEach { task ->
                    runCatching { notificationHelper.cancelTaskNotifications(task) }
                }
            }
        }
    }

    private fun loadState(selectedTab: HubTab = HubTab.HOME): HubUiState {
        // Cleanup runs before loading so the load sees its result; both are wrapped, which keeps
        // construction from throwing on storage errors.
        val cleanupResult = runCatching { store.cleanupLegacyGeneratedTasks() }
        val tasksResult = runCatching { store.loadTasksStrict() }
        // If loading fails, the screen shows no tasks rather than partial data.
        val tasks = tasksResult.getOrElse { emptyList() }
            .sortedWith(TaskSort)
        val courses = store.loadCourses()
            .sortedWith(compareByDescending<HubCourse> { it.newTaskCount }.thenBy { it.nearestDueAtMillis ?: Long.MAX_VALUE })
        // A load failure takes priority over a cleanup failure; only whether one happened matters,
        // since the message text is fixed.
        val failure = tasksResult.exceptionOrNull() ?: cleanupResult.exceptionOrNull()
        return HubUiState(
            taskStorageError = failure?.let { "課題の保存記録を読めませんでした。元データを保持しているため、追加・編集は再読み込み後に確認してください。" },
            selectedTab = selectedTab,
            tasks = tasks,
            courses = courses,
            weekSchedule = store.loadUpcomingSchedule(),
            todaySchedule = store.loadTodaySchedule(),
            tomorrowSchedule = store.loadTomorrowSchedule(),
            timetableSnapshot = store.loadTimetableSnapshot(),
            moodleNotificationCount = store.loadMoodleNotificationCount(),
            syncState = store.loadSyncState(),
        )
    }

    companion object {
        private const val LogTag = "HubViewModel"

        /**
         * Important tasks come first, then dated tasks before undated ones, then the earliest due
         * date: an important task with no due date sorts before an unimportant task due tomorrow.
         */
        val TaskSort: Comparator<HubTask> = compareByDescending<HubTask> { it.isImportant }
            .thenBy { it.dueAtMillis == null }
            .thenBy { it.dueAtMillis ?: Long.MAX_VALUE }
    }
}
