/*
 * Persists the task hub in SharedPreferences as JSON strings and rebuilds tasks, courses, sync
 * status, timetable totals and daily class schedules from them. Every task-list write goes through
 * persistTasks, which cleans the list and keeps a separate sorted history of done fingerprints
 * (task key, Moodle activity, and course/title/day identity), so a task that comes back from a
 * sync stays done. Callers that change done state pass an explicit fingerprint set, because
 * otherwise persistTasks unions with the stored history and would mark a reopened task done again.
 * Reads return empty or default values on bad JSON. Schedule reads merge split rows into one entry
 * per class.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Marks tasks that cleanupLegacyGeneratedTasks and persistTasks filter out: those with sourceType
 * "generated", or with a key under the generated economics quiz prefix.
 */
private fun HubTask.isLegacyGeneratedTask(): Boolean =
    sourceType == "generated" || key.startsWith("generated:economics_intro_quiz:")

/**
 * True only when the due time lies in [local midnight today, next midnight) in the device's
 * default time zone; a null due time gives false.
 */
private fun Long?.isDueToday(): Boolean {
    val value = this ?: return false
    val startOfDay = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Cloning and adding one DATE reaches the next midnight by calendar rules, rather than adding
    // a fixed 24 hours.
    val endOfDay = startOfDay.clone() as Calendar
    endOfDay.add(Calendar.DATE, 1)
    return value in startOfDay.timeInMillis until endOfDay.timeInMillis
}

/**
 * Manual tasks are recognised by sourceType "manual" or by the "manual_" key prefix that
 * addManualTask generates. Only these can be changed through updateManualTask and
 * deleteManualTask.
 */
private fun HubTask.isStoredManualTask(): Boolean =
    sourceType == "manual" || key.startsWith("manual_")

/**
 * Builds up to three identities, so a task's done state can be matched across syncs: "key:<trimmed
 * key>", a Moodle activity id taken from sourceUrl, and "identity:<course>|<title>|<yyyyMMdd>".
 * Blank parts are left out, so a task with a blank key, no Moodle URL and blank course and title
 * yields an empty set.
 */
internal fun HubTask.doneTaskFingerprints(): Set<String> {
    // The day part is empty when there is no due date, giving for example "identity:経済学|レポート|".
    // The day comes from formatDoneFingerprintDay in the device time zone.
    val day = dueAtMillis?.let(::formatDoneFingerprintDay).orEmpty()
    val identityText = listOf(courseTitle, title)
        .joinToString(separator = "|") { it.toDoneFingerprintText() }
        .takeUnless { it.replace("|", "").isBlank() }
    val identityFingerprint = identityText?.let { "identity:$it|$day" }
    val moodleFingerprint = moodleActivityFingerprint(sourceUrl)
    val fingerprints = mutableSetOf<String>()
    key.trim().takeIf { value -> value.isNotBlank() }?.let { fingerprints += "key:$it" }
    moodleFingerprint.takeIf { value -> value.isNotBlank() }?.let { fingerprints += it }
    identityFingerprint?.let { fingerprints += it }

    return fingerprints
}

/**
 * Reduces a Moodle URL to a stable id after trimming and lowercasing it. For example
 * ".../mod/assign/view.php?id=123" gives "moodle:assign:123", and a query containing "&eventid=55"
 * gives "moodle:event:55". The module pattern is tried first; anything else returns "", which
 * doneTaskFingerprints skips.
 */
private fun moodleActivityFingerprint(sourceUrl: String): String {
    val url = sourceUrl.trim().lowercase(Locale.ROOT)
    if (url.isBlank()) return ""

    Regex("/mod/([^/]+)/view\\.php\\?id=(\\d+)").find(url)?.let { match ->
        val moduleName = match.groupValues[1]
        val id = match.groupValues[2]
        return "moodle:${moduleName}:$id"
    }
    Regex("[?&]eventid=(\\d+)").find(url)?.let { match ->
        return "moodle:event:${match.groupValues[1]}"
    }
    return ""
}

/**
 * Normalizes text for identity fingerprints: trim, lowercase, full-width space to ASCII, collapse
 * whitespace runs, then delete the listed brackets and punctuation. For example "【課題】 Report（1）"
 * becomes "課題 report1". Whitespace is collapsed before brackets are removed, so a space next to a
 * removed bracket stays.
 */
private fun String.toDoneFingerprintText(): String =
    trim()
        .lowercase(Locale.JAPAN)
        .replace("\u3000", " ")
        .replace(Regex("\\s+"), " ")
        .replace(Regex("[\\[\\]（）()「」『』【】、。:：]"), "")

/**
 * Creates a formatter on each call, using the device default time zone, to turn a due time into
 * its yyyyMMdd day.
 */
private fun formatDoneFingerprintDay(millis: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(Date(millis))

/**
 * Wraps three SharedPreferences files. prefs holds tasks, done fingerprints, courses, sync times,
 * pending sources and calendar URLs, and it is the only file this class writes. appPrefs supplies
 * the class schedule and the notification count. timetablePrefs supplies the quarter credit
 * tables.
 */
class HubLocalStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val appPrefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
    private val timetablePrefs = context.getSharedPreferences(TIMETABLE_PREFS_NAME, Context.MODE_PRIVATE)
    // Matches any run of characters other than digits, whitespace, '-', '、', ':' and parentheses.
    // So "3-101" or "(2)" count as unreadable, while "数学" or "Lab" count as readable.
    private val readableTitleRegex = Regex("[^\\d\\s\\-、:()]+")

    // Returns an empty list on any exception during loading; loadTasksStrict lets such an
    // exception reach the caller.
    fun loadTasks(): List<HubTask> = runCatching {
        loadTasksStrict()
    }.getOrElse {
        emptyList()
    }

    // Importance here is the stored flag ORed with due-today, computed again on each read;
    // persistTasks undoes this so the derived value is not written back. Moodle start tasks are
    // filtered out even when present in storage.
    internal fun loadTasksStrict(): List<HubTask> {
        val storedTasks = decodeHubTaskStorage(prefs.getString(KEY_TASKS_JSON, null))
        return storedTasks
            .filterNot { it.isMoodleStartTask() }
            .map { task -> task.copy(isImportant = task.isImportant || task.dueAtMillis.isDueToday()) }
    }

    // Removes generated tasks and repeated keys (keeping the first), sorts by TaskSort, and writes
    // only when the result differs from what was loaded. List equality depends on order, so a pure
    // reordering also causes a write. The task sync timestamp is left unchanged.
    fun cleanupLegacyGeneratedTasks() {
        val currentTasks = loadTasks()
        val sanitizedTasks = currentTasks
            .filterNot { it.isLegacyGeneratedTask() }
            .distinctBy { it.key }
            .sortedWith(TaskSort)
        if (sanitizedTasks != currentTasks) {
            persistTasks(sanitizedTasks, updateTaskSyncAt = false)
        }
    }

    fun loadCourses(): List<HubCourse> {
        // An absent key or malformed JSON gives an empty list; non-object array entries are
        // skipped one by one.
        val raw = prefs.getString(KEY_COURSES_JSON, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // optLong returns 0 for a missing field, and saveCourses writes 0 for a null
                    // due time, so both read back as null here.
                    add(
                        HubCourse(
                            key = item.optString("key"),
                            title = item.optString("title"),
                            url = item.optString("url"),
                            nearestDueAtMillis = item.optLong("nearestDueAtMillis").takeIf { it > 0L },
                            newTaskCount = item.optInt("newTaskCount", 0),
                            itemCount = item.optInt("itemCount", 0)
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    // Pending sources fall back to the HubSyncState default when the key is absent, cannot be
    // parsed, or holds an empty array. So saving an empty list reads back as the default list.
    fun loadSyncState(): HubSyncState {
        val pendingSources = prefs.getString(KEY_PENDING_SOURCES_JSON, null)
            ?.let(::parsePendingSources)
            ?.takeIf { it.isNotEmpty() }
            ?: HubSyncState().pendingSources
        // Zero timestamps mean never synced and become null. Calendar URLs count as configured
        // when the single URL is non-blank or at least one course calendar URL passes the https
        // filter.
        return HubSyncState(
            lastTaskSyncAtMillis = prefs.getLong(KEY_LAST_TASK_SYNC_AT, 0L).takeIf { it > 0L },
            lastCourseSyncAtMillis = prefs.getLong(KEY_LAST_COURSE_SYNC_AT, 0L).takeIf { it > 0L },
            moodleCalendarUrlConfigured = loadMoodleCalendarUrl().isNotBlank() || loadMoodleCourseCalendarUrls().isNotEmpty(),
            moodleCourseCalendarUrlCount = loadMoodleCourseCalendarUrls().size,
            pendingSources = pendingSources
        )
    }

    // Today and tomorrow use the device default calendar, while loadUpcomingSchedule uses Tokyo
    // time. In both cases the date key is formatted in Tokyo time.
    fun loadTodaySchedule(): List<HubScheduleEntry> = loadScheduleFor(Calendar.getInstance())

    fun loadTomorrowSchedule(): List<HubScheduleEntry> = loadScheduleFor(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })

    // Returns one HubScheduleDay for each offset from 0 up to days, with offset 0 as today; a
    // value of zero or less gives an empty list. Each day reads and parses the stored schedule
    // JSON again through loadScheduleFor, so the default window parses it 90 times.
    fun loadUpcomingSchedule(days: Int = DEFAULT_UPCOMING_SCHEDULE_DAYS): List<HubScheduleDay> {
        val baseCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        return buildList {
            repeat(days) { offset ->
                val targetCalendar = (baseCalendar.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_MONTH, offset)
                }
                add(
                    HubScheduleDay(
                        dateKey = formatDateKey(targetCalendar.time),
                        label = buildDayLabel(targetCalendar, isToday = offset == 0),
                        isToday = offset == 0,
                        entries = loadScheduleFor(targetCalendar)
                    )
                )
            }
        }
    }

    fun loadTimetableSnapshot(): HubTimetableSnapshot {
        // Sums subject counts and credits over every quarter entry. Missing fields count as 0,
        // non-object entries are skipped, and absent or malformed JSON yields the default
        // snapshot.
        val raw = timetablePrefs.getString(KEY_QUARTER_TABLES_JSON, null) ?: return HubTimetableSnapshot()
        return runCatching {
            val array = JSONArray(raw)
            var totalSubjectCount = 0
            var totalQuarterCredits = 0
            var totalRemoteCredits = 0
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                totalSubjectCount += item.optInt("subjectCount", 0)
                totalQuarterCredits += item.optInt("quarterCredits", 0)
                totalRemoteCredits += item.optInt("remoteCredits", 0)
            }
            HubTimetableSnapshot(
                subjectCount = totalSubjectCount,
                totalCredits = totalQuarterCredits,
                remoteCredits = totalRemoteCredits
            )
        }.getOrElse { HubTimetableSnapshot() }
    }

    fun loadMoodleNotificationCount(): Int = appPrefs.getInt(KEY_MOODLE_NOTIFICATION_COUNT, 0)

    // An absent URL reads as an empty string, which loadSyncState treats as not configured.
    fun loadMoodleCalendarUrl(): String = prefs.getString(KEY_MOODLE_CALENDAR_URL, null).orEmpty()

    fun saveMoodleCalendarUrl(url: String) {
        prefs.edit { putString(KEY_MOODLE_CALENDAR_URL, url.trim()) }
    }

    fun loadMoodleCourseCalendarUrls(): List<String> {
        val raw = prefs.getString(KEY_MOODLE_COURSE_CALENDAR_URLS_JSON, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val url = array.optString(index).trim()
                    if (url.startsWith("https://")) {
                        add(url)
                    }
                }
            }.distinct()
        }.getOrElse { emptyList() }
    }

    // The schedule JSON is an object keyed by yyyyMMdd. The day's array is parsed into raw rows,
    // merged by normalize, cleared of blank titles and ordered by start minute. Rows with no
    // parsable start time and no known period sort last. sortedBy is stable, so rows with equal
    // starts keep their stored order.
    private fun loadScheduleFor(date: Calendar): List<HubScheduleEntry> {
        val raw = appPrefs.getString(KEY_SCHEDULE_JSON, null) ?: return emptyList()
        val dateKey = formatDateKey(date.time)
        // Monday-based index that, together with the period number, forms the key for
        // timetableFallbacks lookups.
        val weekdayIndex = weekdayIndex(date)
        val timetableFallbacks = emptyMap<Pair<Int, Int>, Pair<String, String>>()
        return runCatching {
            val root = JSONObject(raw)
            // This return exits loadScheduleFor itself, so a date with no array gives an empty
            // list without reaching normalize.
            val array = root.optJSONArray(dateKey) ?: return emptyList()
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // period is read with optString and then toIntOrNull, so the text "3" and the
                    // JSON number 3 both become 3, and any non-integer text becomes null.
                    add(
                        RawScheduleItem(
                            period = item.optString("period").toIntOrNull(),
                            name = item.optString("name").trim(),
                            location = item.optString("location").trim(),
                            startTimeText = item.optString("startTime").trim(),
                            endTimeText = item.optString("endTime").trim()
                        )
                    )
                }
            }.let { normalize(it, weekdayIndex, timetableFallbacks) }
                .filter { it.title.isNotBlank() }
                .sortedBy { entry -> sortMinutes(entry) ?: Int.MAX_VALUE }
        }.getOrElse { emptyList() }
    }

    // Save path for user edits; it also stamps the last task sync time that loadSyncState reports.
    fun saveTasks(tasks: List<HubTask>) {
        persistTasks(tasks, updateTaskSyncAt = true)
    }

    // For sync results. Fingerprints the user explicitly reopened are removed from the history
    // before the fingerprints of tasks arriving as DONE are added, so a reopened task is not
    // forced back to done. Example: with history {key:a} and reopened {key:a}, task a arriving as
    // NEW is stored as NEW. The task sync timestamp is not touched.
    fun saveTasksFromIncrementalSync(tasks: List<HubTask>, explicitlyReopenedFingerprints: Set<String>) {
        val nextDoneFingerprints = (loadDoneTaskFingerprints() - explicitlyReopenedFingerprints) +
            tasks
                .filter { task -> task.status == TaskStatus.DONE }
                .flatMap { it.doneTaskFingerprints() }
        persistTasks(
            tasks = tasks,
            updateTaskSyncAt = false,
            doneFingerprintsOverride = nextDoneFingerprints
        )
    }

    // Rewrites only the fingerprint history, using mergeDoneTaskFingerprintHistory over the stored
    // set and the current tasks; the task list itself is not saved.
    fun seedDoneTaskFingerprintsFromCurrentTasks() {
        val mergedFingerprints = mergeDoneTaskFingerprintHistory(
            existing = loadDoneTaskFingerprints(),
            tasks = loadTasks()
        )
        prefs.edit {
            putString(KEY_DONE_TASK_FINGERPRINTS_JSON, mergedFingerprints.doneTaskFingerprintsJson())
        }
    }

    // Only method that writes the task list. It runs the Moodle stale-date, pair and duplicate
    // steps plus the start and generated filters, and forces to DONE any task matching a done
    // fingerprint. It then writes tasks, fingerprints and, if asked, the sync time in one editor.
    // commit=true makes the write synchronous; the done-state methods use it.
    private fun persistTasks(
        tasks: List<HubTask>,
        updateTaskSyncAt: Boolean,
        doneFingerprintsOverride: Set<String>? = null,
        commit: Boolean = false
    ) {
        // Read straight from storage rather than through loadTasks, so these values lack the
        // due-today OR and hold the user's actual importance choice.
        val storedImportance = decodeHubTaskStorage(prefs.getString(KEY_TASKS_JSON, null))
            .associate { it.key to it.isImportant }
        // With an override, this set is both the force-done test and the history that gets saved;
        // without one, the stored history is used and then extended.
        val storedDoneFingerprints = doneFingerprintsOverride ?: loadDoneTaskFingerprints()
        // The current time is passed in, so stale-date filtering runs against the moment of
        // saving.
        val dateGuardedTasks = tasks.dropStaleSyncedMoodleTasks(System.currentTimeMillis())
        val pairGuardedTasks = dateGuardedTasks.collapseMoodleStartEndPairs()
        val sanitizedTasks = pairGuardedTasks.filterNot { it.isMoodleStartTask() }.collapseMoodleActivityDuplicates()
            .filterNot { it.isLegacyGeneratedTask() }
            .map { task ->
                // A task whose fingerprint was already recorded as done stays done.
                if (task.status != TaskStatus.DONE && task.doneTaskFingerprints().any { it in storedDoneFingerprints }) {
                    task.copy(status = TaskStatus.DONE, isNew = false)
                } else {
                    task
                }
            }
        // An override is saved exactly as given, so callers must pass the full history they want,
        // not just the changes.
        val mergedDoneFingerprints = if (doneFingerprintsOverride != null) {
            doneFingerprintsOverride
        } else {
            storedDoneFingerprints + sanitizedTasks
                .filter { task -> task.status == TaskStatus.DONE }
                .flatMap { it.doneTaskFingerprints() }
        }
        val array = JSONArray().apply {
            sanitizedTasks.forEach { task ->
                put(
                    JSONObject().apply {
                        put("key", task.key)
                        put("title", task.title)
                        put("courseTitle", task.courseTitle)
                        // A null due time is stored as 0L.
                        put("dueAtMillis", task.dueAtMillis ?: 0L)
                        put("sourceType", task.sourceType)
                        put("sourceUrl", task.sourceUrl)
                        put("summary", task.summary)
                        put("status", task.status.name)
                        put("statusUpdatedAt", task.statusUpdatedAt)
                        put("isNew", task.isNew)
                        // A task due today arrives with the read-time due-today flag ORed in, so
                        // its stored value is kept instead of writing that flag back.
                        put(
                            "isImportant",
                            if (task.isImportant && task.dueAtMillis.isDueToday()) {
                                // Example: a task stored as false and due today loads as true, and
                                // it is written back as false. A key not yet in storage defaults
                                // to true.
                                storedImportance[task.key] ?: true
                            } else {
                                task.isImportant
                            }
                        )
                        put(
                            "imageUris",
                            JSONArray().apply {
                                task.imageUris.forEach { put(it) }
                            }
                        )
                    }
                )
            }
        }
        // Tasks and the fingerprint history are put in the same edit, so they are written
        // together.
        prefs.edit(commit = commit) {
            putString(KEY_TASKS_JSON, array.toString())
            putString(KEY_DONE_TASK_FINGERPRINTS_JSON, mergedDoneFingerprints.doneTaskFingerprintsJson())
            if (updateTaskSyncAt) {
                putLong(KEY_LAST_TASK_SYNC_AT, System.currentTimeMillis())
            }
        }
    }

    // Blank titles are ignored. The key is "manual_" plus the current millis, which
    // isStoredManualTask recognises. A blank body gets the default memo text, and images are
    // deduplicated and capped at four. Saving through saveTasks also updates the last task sync
    // time.
    fun addManualTask(title: String, courseTitle: String, dueAtMillis: Long?, courseUrl: String = "", imageUris: List<String> = emptyList(), taskBody: String = "") {
        val trimmedTitle = title.trim()
        if (trimmedTitle.isBlank()) return
        val task = HubTask(
            key = "manual_${System.currentTimeMillis()}",
            title = trimmedTitle,
            courseTitle = courseTitle.trim(),
            dueAtMillis = dueAtMillis,
            sourceType = "manual",
            sourceUrl = courseUrl.trim(),
            summary = taskBody.trim().ifBlank { "自分で追加した準備・メモ用タスクです。" },
            status = TaskStatus.NEW,
            isNew = false,
            imageUris = imageUris.distinct().take(4)
        )
        saveTasks(loadTasks() + task)
    }

    // Changes only the stored manual task with this key and leaves its status, isNew and
    // importance as they were. An unknown or non-manual key leaves the list unchanged, but it is
    // still saved.
    fun updateManualTask(taskKey: String, title: String, courseTitle: String, dueAtMillis: Long?, courseUrl: String = "", imageUris: List<String> = emptyList(), taskBody: String = "") {
        val trimmedTitle = title.trim()
        if (trimmedTitle.isBlank()) return
        val updated = loadTasks().map { task ->
            if (task.key != taskKey || !task.isStoredManualTask()) {
                task
            } else {
                task.copy(
                    title = trimmedTitle,
                    courseTitle = courseTitle.trim(),
                    dueAtMillis = dueAtMillis,
                    sourceType = "manual",
                    sourceUrl = courseUrl.trim(),
                    summary = taskBody.trim().ifBlank { "自分で追加した準備・メモ用タスクです。" },
                    imageUris = imageUris.distinct().take(4)
                )
            }
        }
        saveTasks(updated)
    }

    // Only manual tasks can be removed here. The deleted task's done fingerprints stay in the
    // history, because persistTasks without an override only adds to it.
    fun deleteManualTask(taskKey: String) {
        val updated = loadTasks().filterNot { task ->
            task.key == taskKey && task.isStoredManualTask()
        }
        saveTasks(updated)
    }

    // Flips the flag as loaded, which already includes the due-today OR; persistTasks then decides
    // what is stored.
    fun toggleTaskImportant(taskKey: String) {
        val updated = loadTasks().map { task ->
            if (task.key != taskKey) task else task.copy(isImportant = !task.isImportant)
        }
        saveTasks(updated)
    }

    // Unknown keys are ignored. The override matters when reopening: without it, persistTasks
    // would use the stored history, which still holds this task's fingerprints, and would mark the
    // task DONE again at once. The write is committed synchronously.
    fun toggleTaskDone(taskKey: String) {
        val currentTasks = loadTasks()
        val targetTask = currentTasks.firstOrNull { it.key == taskKey } ?: return
        val nextStatus = if (targetTask.status == TaskStatus.DONE) TaskStatus.NEW else TaskStatus.DONE
        val currentDoneFingerprints = loadDoneTaskFingerprints()
        val targetFingerprints = targetTask.doneTaskFingerprints()
        val nextDoneFingerprints = if (nextStatus == TaskStatus.DONE) {
            currentDoneFingerprints + targetFingerprints
        } else {
            currentDoneFingerprints - targetFingerprints
        }
        val updated = currentTasks.map { task ->
            if (task.key != taskKey) task else task.copy(status = nextStatus, statusUpdatedAt = System.currentTimeMillis())
        }
        persistTasks(
            tasks = updated,
            updateTaskSyncAt = true,
            doneFingerprintsOverride = nextDoneFingerprints,
            commit = true
        )
    }

    fun markTasksDone(taskKeys: Set<String>) {
        setTasksDone(taskKeys = taskKeys, done = true)
    }

    fun reopenTasks(taskKeys: Set<String>) {
        setTasksDone(taskKeys = taskKeys, done = false)
    }

    private fun setTasksDone(taskKeys: Set<String>, done: Boolean) {
        // Blank keys are dropped. An empty selection, or no task whose state actually changes,
        // returns without writing.
        val targetTaskKeys = taskKeys.filterTo(linkedSetOf()) { it.isNotBlank() }
        if (targetTaskKeys.isEmpty()) return
        val currentTasks = loadTasks()
        // Tasks already in the requested state are skipped, so they neither change status nor add
        // or remove fingerprints.
        val changedTasks = currentTasks.filter { task ->
            task.key in targetTaskKeys && (task.status == TaskStatus.DONE) != done
        }
        if (changedTasks.isEmpty()) return
        val targetFingerprints = changedTasks
            .flatMapTo(linkedSetOf()) { task -> task.doneTaskFingerprints() }
        val currentDoneFingerprints = loadDoneTaskFingerprints()
        val nextDoneFingerprints = if (done) {
            currentDoneFingerprints + targetFingerprints
        } else {
            currentDoneFingerprints - targetFingerprints
        }
        // One timestamp is used for the whole batch. Marking done clears isNew, while reopening
        // keeps it.
        val statusUpdatedAt = System.currentTimeMillis()
        val updated = currentTasks.map { task ->
            if (task.key !in targetTaskKeys || (task.status == TaskStatus.DONE) == done) {
                task
            } else {
                task.copy(
                    status = if (done) TaskStatus.DONE else TaskStatus.NEW,
                    statusUpdatedAt = statusUpdatedAt,
                    isNew = if (done) false else task.isNew
                )
            }
        }
        persistTasks(
            tasks = updated,
            updateTaskSyncAt = true,
            doneFingerprintsOverride = nextDoneFingerprints,
            commit = true
        )
    }

    // Entries are trimmed and blanks dropped; absent or malformed JSON yields an empty history.
    private fun loadDoneTaskFingerprints(): Set<String> {
        val raw = prefs.getString(KEY_DONE_TASK_FINGERPRINTS_JSON, null) ?: return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (index in 0 until array.length()) {
                    val fingerprint = array.optString(index).trim()
                    if (fingerprint.isNotBlank()) add(fingerprint)
                }
            }
        }.getOrElse { emptySet() }
    }

    // Sorted so that the same set always serializes to the same string.
    private fun Set<String>.doneTaskFingerprintsJson(): String = JSONArray().apply {
        filter { it.isNotBlank() }
            .sorted()
            .forEach { put(it) }
    }.toString()

    // Replaces the whole course list and stamps the course sync time.
    fun saveCourses(courses: List<HubCourse>) {
        val array = JSONArray().apply {
            courses.forEach { course ->
                put(
                    JSONObject().apply {
                        put("key", course.key)
                        put("title", course.title)
                        put("url", course.url)
                        put("nearestDueAtMillis", course.nearestDueAtMillis ?: 0L)
                        put("newTaskCount", course.newTaskCount)
                        put("itemCount", course.itemCount)
                    }
                )
            }
        }
        prefs.edit {
            putString(KEY_COURSES_JSON, array.toString())
            putLong(KEY_LAST_COURSE_SYNC_AT, System.currentTimeMillis())
        }
    }

    // Duplicates are removed, keeping the first occurrence; blank entries are written but dropped
    // on read by parsePendingSources.
    fun savePendingSources(pendingSources: List<String>) {
        val array = JSONArray().apply {
            pendingSources.distinct().forEach { put(it) }
        }
        prefs.edit { putString(KEY_PENDING_SOURCES_JSON, array.toString()) }
    }

    private fun parsePendingSources(raw: String): List<String> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val source = array.optString(index).trim()
                if (source.isNotBlank()) add(source)
            }
        }
    }.getOrElse { emptyList() }

    // Merges schedule rows that may arrive split over several items into one entry per class. A
    // row with a period, or a name that is an integer 1 to 6, opens a pending entry. Following
    // rows fill its blank title and then its blank location, and other integer names fill a blank
    // location as a room number. Rows that fit none of these become entries of their own. Example:
    // rows "2", "線形代数", "301" yield one period-2 entry titled 線形代数 in room 301, from 10:50 to
    // 12:20.
    private fun normalize(
        items: List<RawScheduleItem>,
        weekdayIndex: Int,
        timetableFallbacks: Map<Pair<Int, Int>, Pair<String, String>>
    ): List<HubScheduleEntry> {
        if (items.isEmpty()) return emptyList()
        val output = mutableListOf<HubScheduleEntry>()
        var currentPeriod: Int? = null
        var currentTitle: String = ""
        var currentLocation: String = ""
        var currentStartTime: String = ""
        var currentEndTime: String = ""

        // Emits the pending entry if its resolved title is non-blank, filling missing times from
        // the period table, then resets all pending fields. Unless a fallback supplies a title, a
        // period marker with no title row produces nothing.
        fun flushCurrent() {
            val periodValue = currentPeriod
            val fallback = periodValue?.let { timetableFallbacks[weekdayIndex to it] }
            val resolvedTitle = fallback?.first
                ?.takeIf { it.isNotBlank() && containsReadableText(it) }
                ?: normalizeScheduleTitle(currentTitle, fallback?.first)
            val resolvedLocation = fallback?.second
                ?.takeIf { it.isNotBlank() }
                ?: normalizeScheduleLocation(currentLocation, fallback?.second)
            if (resolvedTitle.isNotBlank()) {
                output += HubScheduleEntry(
                    period = periodValue,
                    title = resolvedTitle,
                    location = resolvedLocation,
                    startTimeText = currentStartTime.ifBlank { fallbackTimeRange(periodValue)?.first.orEmpty() },
                    endTimeText = currentEndTime.ifBlank { fallbackTimeRange(periodValue)?.second.orEmpty() }
                )
            }
            currentPeriod = null
            currentTitle = ""
            currentLocation = ""
            currentStartTime = ""
            currentEndTime = ""
        }

        items.forEach { item ->
            val numericName = item.name.toIntOrNull()
            when {
                item.period != null -> {
                    // Flushing before overwriting keeps the previous class when two periods follow
                    // each other.
                    if (currentPeriod != null || currentTitle.isNotBlank() || currentLocation.isNotBlank()) {
                        flushCurrent()
                    }
                    currentPeriod = item.period
                    currentTitle = item.name
                    currentLocation = item.location
                    currentStartTime = item.startTimeText
                    currentEndTime = item.endTimeText
                }
                numericName in 1..6 -> {
                    if (currentPeriod != null || currentTitle.isNotBlank() || currentLocation.isNotBlank()) {
                        flushCurrent()
                    }
                    currentPeriod = numericName
                    currentStartTime = fallbackTimeRange(numericName)?.first.orEmpty()
                    currentEndTime = fallbackTimeRange(numericName)?.second.orEmpty()
                }
                numericName != null -> {
                    if (currentPeriod != null && currentLocation.isBlank()) {
                        currentLocation = item.name
                    } else {
                        // Reached when no entry is open or its location is already set, and the
                        // number becomes an entry of its own. Digits alone are not readable text,
                        // so that entry is dropped unless a fallback gives a readable title.
                        val resolvedPeriod = item.period ?: currentPeriod ?: -1
                        val fallback = timetableFallbacks[weekdayIndex to resolvedPeriod]
                        val resolvedTitle = fallback?.first
                            ?.takeIf { it.isNotBlank() && containsReadableText(it) }
                            ?: normalizeScheduleTitle(item.name, fallback?.first)
                        val resolvedLocation = normalizeScheduleLocation(item.name, fallback?.second)
                        if (resolvedTitle.isNotBlank()) {
                            output += HubScheduleEntry(
                                period = item.period ?: currentPeriod,
                                title = resolvedTitle,
                                location = resolvedLocation,
                                startTimeText = item.startTimeText.ifBlank { fallbackTimeRange(item.period ?: currentPeriod)?.first.orEmpty() },
                                endTimeText = item.endTimeText.ifBlank { fallbackTimeRange(item.period ?: currentPeriod)?.second.orEmpty() }
                            )
                        }
                    }
                }
                // Fills the open entry's title first and, in the next branch, its location, so
                // rows after a period marker are read in title-then-room order.
                currentPeriod != null && currentTitle.isBlank() -> {
                    currentTitle = item.name
                    if (item.location.isNotBlank()) currentLocation = item.location
                }
                currentPeriod != null && currentLocation.isBlank() -> {
                    currentLocation = item.name.ifBlank { item.location }
                }
                else -> {
                    // A row outside any open entry stands alone and uses only its own fields.
                    val resolvedPeriod = item.period ?: -1
                    val fallback = timetableFallbacks[weekdayIndex to resolvedPeriod]
                    val resolvedTitle = fallback?.first
                        ?.takeIf { it.isNotBlank() && containsReadableText(it) }
                        ?: normalizeScheduleTitle(item.name, fallback?.first)
                    val resolvedLocation = fallback?.second
                        ?.takeIf { it.isNotBlank() }
                        ?: normalizeScheduleLocation(item.location, fallback?.second)
                    if (resolvedTitle.isNotBlank()) {
                        output += HubScheduleEntry(
                            period = item.period,
                            title = resolvedTitle,
                            location = resolvedLocation,
                            startTimeText = item.startTimeText.ifBlank { fallbackTimeRange(item.period)?.first.orEmpty() },
                            endTimeText = item.endTimeText.ifBlank { fallbackTimeRange(item.period)?.second.orEmpty() }
                        )
                    }
                }
            }
        }

        // Emits the last pending entry, which no later row would flush.
        if (currentPeriod != null || currentTitle.isNotBlank() || currentLocation.isNotBlank()) {
            flushCurrent()
        }

        return output
    }

    // Explicit start text wins; otherwise the period table's start is used, for example period 3
    // gives 13:10, which is 790 minutes.
    private fun sortMinutes(entry: HubScheduleEntry): Int? = explicitStartMinutes(entry) ?: periodStartMinutes(entry.period)

    private fun explicitStartMinutes(entry: HubScheduleEntry): Int? = toMinutes(entry.startTimeText)

    // Accepts only text with exactly two integer parts split by ':'. "9:10" gives 550, while
    // "9:10:00" or "9時" give null.
    private fun toMinutes(text: String): Int? {
        if (text.isBlank()) return null
        val parts = text.trim().split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        return hour * 60 + minute
    }

    // Start and end times for periods 1 to 6; any other period, including null, has no fallback.
    private fun fallbackTimeRange(period: Int?): Pair<String, String>? = when (period) {
        1 -> "9:10" to "10:40"
        2 -> "10:50" to "12:20"
        3 -> "13:10" to "14:40"
        4 -> "14:50" to "16:20"
        5 -> "16:30" to "18:00"
        6 -> "18:10" to "19:40"
        else -> null
    }

    private fun periodStartMinutes(period: Int?): Int? = fallbackTimeRange(period)?.first?.let(::toMinutes)

    private fun weekdayIndex(date: Calendar): Int = when (date.get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> 0
        Calendar.TUESDAY -> 1
        Calendar.WEDNESDAY -> 2
        Calendar.THURSDAY -> 3
        Calendar.FRIDAY -> 4
        Calendar.SATURDAY -> 5
        Calendar.SUNDAY -> 6
        else -> 0
    }

    // Keeps the raw name when it has readable text, else the trimmed fallback, else empty. So a
    // purely numeric name like "101" survives only through a fallback.
    private fun normalizeScheduleTitle(rawName: String, fallbackTitle: String?): String {
        val trimmedName = rawName.trim()
        return when {
            containsReadableText(trimmedName) -> trimmedName
            !fallbackTitle.isNullOrBlank() -> fallbackTitle.trim()
            else -> ""
        }
    }

    // A blank location takes the fallback, or empty if there is none. A one-character location is
    // replaced only when a fallback exists. Otherwise the raw text is kept.
    private fun normalizeScheduleLocation(rawLocation: String, fallbackLocation: String?): String {
        val trimmedLocation = rawLocation.trim()
        return when {
            trimmedLocation.isBlank() -> fallbackLocation?.trim().orEmpty()
            trimmedLocation.length <= 1 && !fallbackLocation.isNullOrBlank() -> fallbackLocation.trim()
            else -> trimmedLocation
        }
    }

    private fun containsReadableText(text: String): Boolean = text.trim().isNotBlank() && readableTitleRegex.containsMatchIn(text)

    private fun formatDateKey(date: Date): String = BasicDateFormatter.format(date)

    // Produces "M/d(曜)" with a one-character Japanese weekday, prefixed by "今日 " for today.
    // Calendar months start at zero, hence the +1.
    private fun buildDayLabel(date: Calendar, isToday: Boolean): String {
        val weekdayLabel = when (date.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "月"
            Calendar.TUESDAY -> "火"
            Calendar.WEDNESDAY -> "水"
            Calendar.THURSDAY -> "木"
            Calendar.FRIDAY -> "金"
            Calendar.SATURDAY -> "土"
            else -> "日"
        }
        val month = date.get(Calendar.MONTH) + 1
        val day = date.get(Calendar.DAY_OF_MONTH)
        return (if (isToday) "今日 " else "") + "${month}/${day}(${weekdayLabel})"
    }

    private fun activityGroupTitle(task: HubTask): String = task.title
        .replace(" の提出期限", "")
        .replace("の提出期限", "")
        .replace(" の受験可能期間の終了", "")
        .replace("の受験可能期間の終了", "")
        .replace(" の受験可能期間の開始", "")
        .replace("の受験可能期間の開始", "")
        .replace(" (アンケート終了", "")
        .replace("終了", "")
        .trim()

    private fun normalizeForGrouping(text: String): String {
        return text.lowercase(Locale.JAPAN)
            .replace(Regex("\\s+"), "")
            .replace("　", "")
            .trim()
    }

    // One schedule row as stored, with trimmed texts and the period parsed to Int or null, before
    // normalize merges rows.
    private data class RawScheduleItem(
        val period: Int?,
        val name: String,
        val location: String,
        val startTimeText: String = "",
        val endTimeText: String = ""
    )

    companion object {
        private const val PREFS_NAME = "wakayama_task_hub"
        private const val APP_PREFS_NAME = "wakayama_tt"
        private const val TIMETABLE_PREFS_NAME = "wakayama_timetable_cache"
        private const val KEY_TASKS_JSON = "task_hub_tasks_json"
        private const val KEY_DONE_TASK_FINGERPRINTS_JSON = "task_hub_done_task_fingerprints_json"
        private const val KEY_COURSES_JSON = "task_hub_courses_json"
        private const val KEY_LAST_TASK_SYNC_AT = "task_hub_last_task_sync_at"
        private const val KEY_LAST_COURSE_SYNC_AT = "task_hub_last_course_sync_at"
        private const val KEY_PENDING_SOURCES_JSON = "task_hub_pending_sources_json"
        private const val KEY_MOODLE_CALENDAR_URL = "task_hub_moodle_calendar_url"
        private const val KEY_MOODLE_COURSE_CALENDAR_URLS_JSON = "task_hub_moodle_course_calendar_urls_json"
        private const val KEY_SCHEDULE_JSON = "schedule_data"
        private const val KEY_MOODLE_NOTIFICATION_COUNT = "moodle_notif_count"
        private const val KEY_QUARTER_TABLES_JSON = "quarter_tables_json"
        /**
         * Window for loadUpcomingSchedule, counting today as the first day.
         */
        private const val DEFAULT_UPCOMING_SCHEDULE_DAYS = 90
        /**
         * Important tasks first, then dated before undated, then earliest due first. For example,
         * an important undated task sorts ahead of an unimportant one that is due soon.
         */
        private val TaskSort = compareByDescending<HubTask> { it.isImportant }
            .thenBy { it.dueAtMillis == null }
            .thenBy { it.dueAtMillis ?: Long.MAX_VALUE }

        /**
         * Date keys use yyyyMMdd in Tokyo time, as the Home tab's "today" does.
         */
        private val BasicDateFormatter = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }
    }
}
