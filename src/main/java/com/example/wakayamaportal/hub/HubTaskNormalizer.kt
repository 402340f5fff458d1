/*
 * Cleans up a list of HubTask records that mixes Moodle calendar and activity entries with manual
 * tasks. Start/end collapsing groups tasks by normalized base title plus course; in groups holding
 * a start event, the start and end tasks are replaced by the earliest end task with merged fields.
 * Activity deduplication groups tasks by the module and id parsed from their URL, falling back to
 * the task key, and merges each group into one representative. Separate filters drop overdue or
 * stale synced tasks, and the snapshot merge joins a fresh sync with kept local tasks.
 */
package com.example.wakayamaportal.hub

import java.util.Locale

// Folds Moodle "start"/"end" event pairs of the same activity into a single end task.
internal fun List<HubTask>.collapseMoodleStartEndPairs(): List<HubTask> {
    // With zero or one task there is nothing to pair, so a lone start task is dropped and a lone
    // end task that is not manual only loses its end suffix.
    if (size < 2) return filterNot { it.isMoodleStartTask() }.map { task ->
        if (task.isMoodleEndTask() && !task.isManualTask()) {
            task.copy(title = task.title.toStartEndBaseTitle().ifBlank { task.title })
        } else {
            task
        }
    }
    // For example, "課題1 の受験可能期間の開始" and "課題1 の受験可能期間の終了" in the same course both get the key
    // "課題1|<course>". Groups without a start task pass through unchanged, so their end titles keep
    // the suffix.
    return groupBy { task -> task.startEndPairGroupKey() }
        .values
        .flatMap { tasks ->
            if (!tasks.any { task -> task.isMoodleStartTask() }) {
                tasks
            } else {
                val pair = tasks.filter { task ->
                    task.isMoodleStartTask() || task.isMoodleEndTask()
                }
                val rest = tasks.filterNot { task ->
                    task.isMoodleStartTask() || task.isMoodleEndTask()
                }
                // End tasks with a null due date sort last through Long.MAX_VALUE. A group with a
                // start task but no end task yields null, so its start task disappears.
                val base = pair.filter { it.isMoodleEndTask() }
                    .minByOrNull { it.dueAtMillis ?: Long.MAX_VALUE }
                    ?.let { end ->
                        end.copy(
                            title = end.title.toStartEndBaseTitle().ifBlank { end.title },
                            sourceUrl = end.sourceUrl.ifBlank {
                                pair.firstNotNullOfOrNull { task -> task.sourceUrl.takeUnless { it.isBlank() } } ?: ""
                            },
                            summary = end.summary.ifBlank {
                                pair.firstNotNullOfOrNull { task -> task.summary.takeUnless { it.isBlank() } } ?: ""
                            },
                            status = pair.mergedStatus(end.status),
                            isNew = end.isNew && pair.all { it.isNew },
                            isImportant = pair.any { it.isImportant }
                        )
                    }
                // Tasks that are neither start nor end events stay in the group unchanged.
                rest + listOfNotNull(base)
            }
        }
        .filterNot { task -> task.isMoodleStartTask() }
}

/**
 * groupBy keeps the order in which keys first appear. Tasks with no parseable activity URL group
 * by key, so tasks sharing a key are merged too.
 */
internal fun List<HubTask>.collapseMoodleActivityDuplicates(): List<HubTask> {
    return groupBy { task -> task.moodleActivityGroupKey() }
        .values
        .map { tasks ->
            if (tasks.size == 1) {
                tasks.single()
            } else {
                tasks.mergeSameMoodleActivity()
            }
        }
}

/**
 * Only synced tasks whose due time is strictly before nowMillis are removed. Tasks with no due
 * date, and manual tasks, are kept whatever their status.
 */
internal fun List<HubTask>.dropExpiredMoodleTasksForInitialSync(nowMillis: Long): List<HubTask> {
    return filterNot { task ->
        task.isSyncedMoodleTask() && task.dueAtMillis?.let { it < nowMillis } == true
    }
}

internal fun List<HubTask>.dropStaleSyncedMoodleTasks(nowMillis: Long): List<HubTask> {
    // With the seven-day grace, a task is stale only if it is due more than 604,800,000 ms before
    // nowMillis. Tasks marked DONE survive past the cutoff.
    val staleCutoff = nowMillis - StaleSyncedMoodleTaskGraceMillis
    return filterNot { task ->
        task.status != TaskStatus.DONE &&
            task.isSyncedMoodleTask() &&
            task.dueAtMillis?.let { it < staleCutoff } == true
    }
}

internal fun mergeMoodleTaskSnapshot(
    syncedTasks: List<HubTask>,
    existingTasks: List<HubTask>
): List<HubTask> {
    // Existing tasks that are neither manual nor synced Moodle tasks are discarded here.
    val localTasks = existingTasks.filter { task ->
        task.sourceType == "manual" ||
            task.key.startsWith("manual_") ||
            task.isSyncedMoodleTask()
    }
    // Synced tasks come first, so distinctBy keeps the synced copy when a local task has the same
    // key.
    return (syncedTasks + localTasks).distinctBy { task -> task.key }
}

private const val StaleSyncedMoodleTaskGraceMillis = 7L * 24 * 60 * 60 * 1000

private val StartEventSuffix = Regex("開始\\s*[)）]?\\s*$")

private fun HubTask.startEndPairGroupKey(): String {
    return "${title.toStartEndBaseTitle().normalizeForStartEndGrouping()}|${courseTitle.normalizeForStartEndGrouping()}"
}

/**
 * Manual tasks are ruled out first. Any other task qualifies through an "ical:" key, a URL
 * containing "moodle" or a listed source type.
 */
fun HubTask.isSyncedMoodleTask(): Boolean {
    if (sourceType == "manual" || key.startsWith("manual_")) return false
    return key.startsWith("ical:") ||
        sourceUrl.contains("moodle", ignoreCase = true) ||
        sourceType in setOf("ical_due", "ical_end", "assign", "quiz", "feedback", "forum", "activity")
}

fun HubTask.isMoodleStartTask(): Boolean {
    // "ical_start" counts on its own. A title match counts only for a non-manual synced task.
    return sourceType == "ical_start" ||
        (sourceType != "manual" && !key.startsWith("manual_") && isSyncedMoodleTask() &&
            (title.contains("受験可能期間の開始") || title.trim().contains(StartEventSuffix)))
}

fun HubTask.isMoodleEndTask(): Boolean {
    // No manual check is made here, so a manual task whose title ends in 終了 also counts as an end
    // task.
    return sourceType == "ical_end" ||
        title.contains("受験可能期間の終了") ||
        title.endsWith("(アンケート終了)") ||
        title.endsWith(" 終了") ||
        title.endsWith("終了")
}

fun HubTask.isMoodleDeadlineTask(): Boolean {
    // A start event is never a deadline, even when its source type is listed below.
    if (isMoodleStartTask()) return false
    return sourceType == "manual" ||
        key.startsWith("manual_") ||
        sourceType in setOf("ical_due", "ical_end", "assign", "quiz", "feedback") ||
        isMoodleEndTask()
}

private fun HubTask.moodleActivityGroupKey(): String {
    return moodleActivityId(sourceUrl)?.let { "activity:$it" }
        ?: "key:$key"
}

private fun moodleActivityId(value: String): String? {
    val normalized = value.trim().lowercase(Locale.ROOT)
    val match = Regex("/mod/([^/]+)/view\\.php\\?id=(\\d+)").find(normalized) ?: return null
    return "${match.groupValues[1]}:${match.groupValues[2]}"
}

private fun List<HubTask>.mergeSameMoodleActivity(): HubTask {
    // Prefer a real course title over "Moodle", then a task with a due date, then a key outside "/mod/".
    val representative = sortedWith(
        compareBy<HubTask>(
            { it.courseTitle.equals("Moodle", ignoreCase = true) },
            { it.dueAtMillis == null },
            { it.key.startsWith("/mod/") },
            { it.key }
        )
    ).first()
    val courseTitle = firstNotNullOfOrNull { task ->
        task.courseTitle.takeUnless { it.isBlank() || it.equals("Moodle", ignoreCase = true) }
    } ?: representative.courseTitle
    // The sort prefers dated tasks, so this fallback is reached only when every task in the group
    // lacks a due date.
    val dueAtMillis = representative.dueAtMillis ?: mapNotNull { it.dueAtMillis }.minOrNull()
    val sourceUrl = representative.sourceUrl.ifBlank {
        firstNotNullOfOrNull { task -> task.sourceUrl.takeUnless { it.isBlank() } } ?: ""
    }
    val summary = representative.summary.ifBlank {
        maxByOrNull { it.summary.length }?.summary ?: ""
    }
    return representative.copy(
        courseTitle = courseTitle,
        dueAtMillis = dueAtMillis,
        sourceUrl = sourceUrl,
        summary = summary,
        status = mergedDuplicateStatus(representative.status),
        isNew = representative.isNew && all { task -> task.isNew },
        isImportant = any { task -> task.isImportant },
        imageUris = flatMap { task -> task.imageUris }.distinct().take(4)
    )
}

private fun String.toStartEndBaseTitle(): String {
    // Each suffix is removed at most once and in this order. The spaced forms come before the bare
    // ones, and the last trim removes any space left behind.
    return trim()
        .removeSuffix(" の受験可能期間の開始")
        .removeSuffix("の受験可能期間の開始")
        .removeSuffix(" (アンケート開始)")
        .removeSuffix("（アンケート開始）")
        .removeSuffix(" の受験可能期間の終了")
        .removeSuffix("の受験可能期間の終了")
        .removeSuffix(" (アンケート終了)")
        .removeSuffix(" 終了")
        .removeSuffix("終了")
        .trim()
}

private fun String.normalizeForStartEndGrouping(): String {
    // The full-width space is removed separately because Java's default \s does not match it.
    return lowercase(Locale.JAPAN)
        .replace(Regex("\\s+"), "")
        .replace("　", "")
        .replace("（", "(")
        .replace("）", ")")
        .trim()
}

private fun List<HubTask>.mergedStatus(fallback: TaskStatus): TaskStatus {
    return when {
        // DONE needs every task in the pair to be DONE. Otherwise the highest in-progress status
        // present wins.
        all { task -> task.status == TaskStatus.DONE } -> TaskStatus.DONE
        any { task -> task.status == TaskStatus.IN_PROGRESS } -> TaskStatus.IN_PROGRESS
        any { task -> task.status == TaskStatus.SEEN } -> TaskStatus.SEEN
        any { task -> task.status == TaskStatus.NEW } -> TaskStatus.NEW
        else -> fallback
    }
}

private fun List<HubTask>.mergedDuplicateStatus(fallback: TaskStatus): TaskStatus {
    return when {
        // Unlike the start/end merge, a single DONE duplicate marks the whole merged task DONE.
        any { task -> task.status == TaskStatus.DONE } -> TaskStatus.DONE
        any { task -> task.status == TaskStatus.IN_PROGRESS } -> TaskStatus.IN_PROGRESS
        any { task -> task.status == TaskStatus.SEEN } -> TaskStatus.SEEN
        any { task -> task.status == TaskStatus.NEW } -> TaskStatus.NEW
        else -> fallback
    }
}
