/*
 * Widens a selection of hub task keys so that marking one Moodle event also marks its related
 * events, such as the deadline and completion entries for the same assignment. Each task gets a
 * group key built from its normalized title and course title. Only selected tasks that are neither
 * manual nor start events contribute group keys. Every other non-manual, non-start task sharing
 * one of those keys is then added to the result.
 */
package com.example.wakayamaportal.hub

import java.util.Locale

/**
 * Expands the selected task keys with every other non-manual, non-start Moodle task
 * that shares a completion group with one of the selected tasks.
 */
fun expandMoodleTaskKeysForCompletion(
    tasks: List<HubTask>,
    selectedKeys: Set<String>
): Set<String> {
    // Blank keys are dropped here so they can never match a task.
    val normalizedSelectedKeys = selectedKeys
        .filter { it.isNotBlank() }
        .toSet()

    // Manual and start tasks are excluded, so selecting one of them expands to nothing beyond
    // itself.
    val selectedGroupKeys = tasks
        .asSequence()
        .filter { task ->
            normalizedSelectedKeys.contains(task.key) &&
                !isManualCompletionTask(task) &&
                !task.isMoodleStartTask()
        }
        .map { task -> task.moodleCompletionGroupKey() }
        .toSet()

    // Selected tasks stay even when they are manual or start events. For example, "Report 1 の提出期限"
    // in "Math" gives group "report1|math", which also pulls in "Report 1 完了" in "Math".
    return tasks
        .asSequence()
        .filter { task ->
            normalizedSelectedKeys.contains(task.key) ||
                (
                    !isManualCompletionTask(task) &&
                        !task.isMoodleStartTask() &&
                        selectedGroupKeys.contains(task.moodleCompletionGroupKey())
                    )
        }
        .map { task -> task.key }
        .filter { key -> key.isNotBlank() }
        .toSet()
}

fun HubTask.moodleCompletionGroupKey(): String {
    return buildString {
        append(title.moodleCompletionKey())
        append("|")
        append(courseTitle.moodleCompletionKey())
    }
}

/**
 * A task counts as manual if either its source type or its key prefix says so.
 */
private fun isManualCompletionTask(task: HubTask): Boolean {
    return task.sourceType == "manual" || task.key.startsWith("manual_")
}

// Strips Moodle deadline/start/completion suffixes and all whitespace so related events compare equal.
private fun String.moodleCompletionKey(): String {
    // "の提出期限" must be removed before the bare "提出期限", or a stray "の" would stay and the keys would
    // differ.
    return this.lowercase(Locale.JAPAN)
        .replace(" の受験可能期間の終了", "")
        .replace("の受験可能期間の終了", "")
        .replace(" の受験可能期間の開始", "")
        .replace("の受験可能期間の開始", "")
        .replace(" の提出期限", "")
        .replace("の提出期限", "")
        .replace(" 提出期限", "")
        .replace("提出期限", "")
        .replace(" 受験期限", "")
        .replace("受験期限", "")
        .replace(" (終了)", "")
        .replace(" 完了", "")
        .replace("完了", "")
        .replace(Regex("\\s+"), "")
        .replace("\u3000", "")
        .trim()
}
