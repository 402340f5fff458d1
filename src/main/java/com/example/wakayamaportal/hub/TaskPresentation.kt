/*
 * Turns raw HubTask records into text, groupings and colors for the hub screen. Titles lose
 * deadline and completion markers, and course names are matched to an official list by a loose
 * normalized key. Moodle event variants are merged per completion group and then bucketed by due
 * time against a caller-supplied now. Kind labels, time text, accent color and urgency text all
 * come from sourceType and dueAtMillis. The color and urgency functions read the system clock
 * themselves.
 */
package com.example.wakayamaportal.hub

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.wakayamaportal.ui.theme.semantic
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal fun displayTaskTitle(task: HubTask): String =
    cleanTaskTitle(task.title)

/**
 * Markers are removed wherever they appear, not only at the end. Spaced variants go first so their
 * leading space goes too. For example, "「レポート1」 提出期限" becomes "「レポート1」" and then "レポート1". If
 * nothing is left, as for the title "完了", the trimmed original is returned.
 */
internal fun cleanTaskTitle(title: String): String {
    var cleaned = title
        .replace(" 提出期限", "")
        .replace("提出期限", "")
        .replace(" 受験期限", "")
        .replace("受験期限", "")
        .replace(" 完了", "")
        .replace("完了", "")
        .replace(" (終了)", "")
        .replace("（アンケート終了）", "")
        .replace(" (アンケート終了)", "")
        .trim()
    // dropLast(2) removes only "終了" and keeps the closing bracket, so the unwrap below can still
    // match.
    if (cleaned.endsWith("」終了")) {
        cleaned = cleaned.dropLast(2).trimEnd()
    }
    if (cleaned.endsWith("」の")) {
        cleaned = cleaned.removeSuffix("の").trimEnd()
    }
    // Unwraps only when the whole string is a single bracket pair with no inner brackets. "「A」「B」"
    // is left as is.
    cleaned = Regex("^「([^「」]+)」$").matchEntire(cleaned)?.groupValues?.get(1) ?: cleaned
    return cleaned.trim().ifBlank { title.trim() }
}

/**
 * Empty when the course is null or named Moodle in any letter case, so callers treat blank as "no
 * course".
 */
internal fun displayCourseTitle(task: HubTask): String =
    task.courseTitle?.takeUnless { it.equals("Moodle", ignoreCase = true) }?.trim().orEmpty()

/**
 * Returns the first official title whose key equals the raw key, contains it or is contained in
 * it, so list order decides ties. A raw key that normalizes to blank returns the trimmed raw text.
 */
internal fun canonicalCourseTitle(rawTitle: String, officialCourseTitles: List<String>): String {
    val raw = rawTitle.trim()
    val rawKey = rawTitle.courseDisplayMatchKey()
    if (rawKey.isBlank()) return raw
    return officialCourseTitles.firstOrNull { official ->
        val officialKey = official.courseDisplayMatchKey()
        officialKey == rawKey || officialKey.contains(rawKey) || rawKey.contains(officialKey)
    } ?: raw
}

/**
 * An exact key match anywhere in the list wins over any substring match. Blank titles never match.
 */
internal fun List<HubCourse>.findBestCourseMatch(title: String): HubCourse? {
    val key = title.courseDisplayMatchKey()
    if (key.isBlank()) return null
    return firstOrNull { it.title.courseDisplayMatchKey() == key }
        ?: firstOrNull { course ->
            val courseKey = course.title.courseDisplayMatchKey()
            courseKey.contains(key) || key.contains(courseKey)
        }
}

/**
 * Java's \s does not cover the full-width space, hence the separate replace. For example, "情報処理（A）
 * _2" becomes "情報処理（a）_2", then "情報処理（a）", then "情報処理a".
 */
private fun String.courseDisplayMatchKey(): String {
    val key = lowercase(Locale.JAPAN)
        .replace(Regex("\\s+"), "")
        .replace("　", "")
        .replace(Regex("_\\d+$"), "")
        .replace("（", "")
        .replace("）", "")
        .replace("(", "")
        .replace(")", "")
        .trim()
    // Rewrites the "ds" prefix as "データサイエンスへの", so "ds誘い" and "データサイエンスへの誘い" share one key.
    return if (key.startsWith("ds") && key.contains("誘い")) {
        key.replaceFirst("ds", "データサイエンスへの")
    } else {
        key
    }
}

/**
 * Time is non-null exactly when a due date exists. The urgency fallback is therefore reached only
 * with no course and no due date, where it yields "日時未設定".
 */
internal fun taskMetaLine(task: HubTask): String {
    val course = displayCourseTitle(task)
    val time = taskTimeText(task).takeIf { it != "--:--" }
    return listOfNotNull(course.takeIf { it.isNotBlank() }, time).joinToString(" / ").ifBlank {
        taskUrgencyLabel(task)
    }
}

/**
 * Each group keeps DueFirstSort order, and empty groups are dropped. Tasks without a due date are
 * never overdue and land in "それ以降", because the null check there compares with != false. Because
 * until excludes the end, a due exactly at todayEnd counts as tomorrow.
 */
internal fun groupMoodleTasks(tasks: List<HubTask>, now: Long): List<MoodleTaskGroup> {
    val sorted = tasks.sortedWith(DueFirstSort)
    val todayEnd = endOfTodayMillis(now)
    val tomorrowEnd = endOfTomorrowMillis(now)
    return listOf(
        MoodleTaskGroup("期限切れ", "期限を過ぎたイベントです。", sorted.filter { (it.dueAtMillis ?: Long.MAX_VALUE) < now }),
        MoodleTaskGroup("今日", "今日までに見えるイベントです。", sorted.filter { it.dueAtMillis?.let { due -> due in now until todayEnd } == true }),
        MoodleTaskGroup("明日", "明日までに見えるイベントです。", sorted.filter { it.dueAtMillis?.let { due -> due in todayEnd until tomorrowEnd } == true }),
        MoodleTaskGroup("7日以内", "今週中に近づいてくるイベントです。", sorted.filter { it.dueAtMillis?.let { due -> due in tomorrowEnd..now + 7L * 24 * 60 * 60 * 1000 } == true }),
        MoodleTaskGroup("それ以降", "期限が先のイベントです。", sorted.filter { it.dueAtMillis?.let { due -> due > now + 7L * 24 * 60 * 60 * 1000 } != false })
    ).filter { it.tasks.isNotEmpty() }
}

/**
 * Keeps tasks that are not DONE and are not start events.
 */
internal fun List<HubTask>.filterActiveMoodleTasks(now: Long): List<HubTask> {
    return filter { task ->
        task.status != TaskStatus.DONE && !task.isMoodleStartTask()
    }
}

/**
 * Non-manual, non-start tasks are grouped by completion key. Each group becomes one task: the
 * highest eventPriority wins, and the later due date breaks ties. Manual tasks are appended
 * unchanged, start tasks are filtered again across the combined list, and the result is re-sorted.
 */
internal fun List<HubTask>.collapseMoodleEventVariants(): List<HubTask> {
    return filter { !it.isManualTask() }
        .filterNot { it.isMoodleStartTask() }
        .groupBy { task ->
            task.moodleCompletionGroupKey()
        }
        .values
        .map { variants ->
            val best = variants
                .maxWith(
                    compareBy<HubTask> { eventPriority(it) }
                        .thenBy { it.dueAtMillis ?: Long.MIN_VALUE }
                )
            // The other fields come from the chosen variant. Importance is true if any variant was
            // important.
            best.copy(
                status = variants.mergedTaskStatus(best.status),
                isImportant = variants.any { it.isImportant }
            )
        }
        .plus(filter { it.isManualTask() })
        .filterNot { it.isMoodleStartTask() }
        .sortedWith(DueFirstSort)
}

// DONE only when every variant is done; otherwise the most advanced open status wins.
private fun List<HubTask>.mergedTaskStatus(fallback: TaskStatus): TaskStatus =
    when {
        isEmpty() -> TaskStatus.DONE
        all { it.status == TaskStatus.DONE } -> TaskStatus.DONE
        any { it.status == TaskStatus.IN_PROGRESS } -> TaskStatus.IN_PROGRESS
        any { it.status == TaskStatus.SEEN } -> TaskStatus.SEEN
        any { it.status == TaskStatus.NEW } -> TaskStatus.NEW
        else -> fallback
    }

/**
 * This is the primary key for choosing a group's representative. Unknown source types rank lowest
 * at 0.
 */
private fun eventPriority(task: HubTask): Int =
    when (task.sourceType) {
        "assign", "ical_due" -> 4
        "quiz", "feedback", "ical_end" -> 3
        "ical_event" -> 2
        "ical_start" -> 1
        else -> 0
    }

/**
 * Strips the same deadline and completion markers as cleanTaskTitle, without the survey markers or
 * bracket unwrapping.
 */
private fun HubTask.activityGroupTitle(): String =
    title
        .replace(" 提出期限", "")
        .replace("提出期限", "")
        .replace(" 受験期限", "")
        .replace("受験期限", "")
        .replace(" 完了", "")
        .replace("完了", "")
        .replace(" (終了)", "")
        .trim()

/**
 * A lighter key than courseDisplayMatchKey: only case and whitespace are normalized.
 */
private fun String.normalizeForGrouping(): String =
    lowercase(Locale.JAPAN)
        .replace(Regex("\\s+"), "")
        .replace("　", "")
        .trim()

/**
 * Calendar.getInstance() uses the default time zone, so this is the last millisecond of now's
 * local day.
 */
internal fun endOfTodayMillis(now: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis
}

/**
 * Calendar's add rolls over month and year ends.
 */
private fun endOfTomorrowMillis(now: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = endOfTodayMillis(now)
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis
}

/**
 * Short labels; any source type not listed falls through to substring matching.
 */
internal fun taskKindLabel(task: HubTask): String =
    when (task.sourceType) {
        "assign" -> "課題"
        "quiz" -> "小テスト"
        "ical_due" -> "期限"
        "ical_end" -> "完了"
        "questionnaire" -> "回答"
        "feedback" -> "回答"
        "choice" -> "回答"
        "survey" -> "回答"
        "forum" -> "掲示板"
        "resource" -> "資料"
        "url" -> "リンク"
        "activity" -> "活動"
        "completed" -> "完了"
        "ical_event" -> "予定"
        "ical_start" -> "開始"
        "manual" -> "手動"
        else -> task.sourceType.displayMoodleSourceType(short = true)
    }

/**
 * Longer wording for the same source types as taskKindLabel.
 */
internal fun taskKindDetailLabel(task: HubTask): String =
    when (task.sourceType) {
        "assign" -> "課題"
        "quiz" -> "小テスト"
        "ical_due" -> "提出期限"
        "ical_end" -> "受験・回答できる期限"
        "questionnaire" -> "アンケート回答"
        "feedback" -> "回答"
        "choice" -> "選択・回答"
        "survey" -> "アンケート"
        "forum" -> "掲示板"
        "resource" -> "資料"
        "url" -> "リンク"
        "activity" -> "Moodle活動"
        "completed" -> "完了済み"
        "ical_event" -> "Moodleイベント"
        "ical_start" -> "受験・回答期間の開始"
        "manual" -> "自分で追加したタスク"
        else -> task.sourceType.displayMoodleSourceType(short = false)
    }

private fun String.displayMoodleSourceType(short: Boolean): String {
    val raw = trim()
    val source = raw.lowercase(Locale.ROOT)
    // Substrings are checked in order, so a type containing both "assign" and "quiz" shows as 課題.
    return when {
        source.isBlank() -> "Moodle"
        "assign" in source -> "課題"
        "quiz" in source -> "小テスト"
        "questionnaire" in source -> if (short) "回答" else "アンケート回答"
        "feedback" in source -> if (short) "回答" else "フィードバック回答"
        "choice" in source -> if (short) "回答" else "選択・回答"
        "survey" in source -> if (short) "回答" else "アンケート"
        "forum" in source -> "掲示板"
        "resource" in source -> "資料"
        "url" in source -> "リンク"
        // An unmatched type longer than 8 characters shows as Moodle; shorter ones, such as
        // "lesson", are shown lowercased as they are.
        source.length > 8 -> "Moodle"
        else -> source
    }
}

/**
 * Manual if either the source type or the key prefix says so.
 */
internal fun HubTask.isManualTask(): Boolean =
    sourceType == "manual" || key.startsWith("manual_")

/**
 * Formats the time of day only, in the default time zone. The "--:--" placeholder is what
 * taskMetaLine checks for.
 */
internal fun taskTimeText(task: HubTask): String =
    task.dueAtMillis?.let { due ->
        SimpleDateFormat("H:mm", Locale.JAPAN).format(Date(due))
    } ?: "--:--"

/**
 * Manual tasks always get positive, whatever their due date. Importance is checked only after the
 * time windows. An important task due within 24 hours stays caution, and one due within 6 hours
 * stays critical.
 */
@Composable
internal fun taskAccentColor(task: HubTask): Color {
    val colors = LocalHubTheme.current
    if (task.isManualTask()) return colors.semantic.positive
    val due = task.dueAtMillis ?: return colors.semantic.info
    val now = System.currentTimeMillis()
    return when {
        due < now -> colors.semantic.critical
        due <= now + 6L * 60 * 60 * 1000 -> colors.semantic.critical
        due <= now + 24L * 60 * 60 * 1000 -> colors.semantic.caution
        task.isImportant -> colors.semantic.critical
        else -> colors.semantic.info
    }
}

internal fun taskUrgencyLabel(task: HubTask): String {
    val due = task.dueAtMillis ?: return "日時未設定"
    val diff = due - System.currentTimeMillis()
    val hour = 60L * 60 * 1000
    val day = 24L * 60 * 60 * 1000
    return when {
        diff < 0 -> "期限過ぎ"
        diff < hour -> "1時間以内"
        // Division truncates. A 90-minute gap gives "1時間後", a 30-hour gap gives "明日", and 3.5 days
        // gives "3日後".
        diff < day -> "${(diff / hour).coerceAtLeast(1L)}時間後"
        diff < 2L * day -> "明日"
        diff < 7L * day -> "${(diff / day).coerceAtLeast(1L)}日後"
        else -> formatDueMoment(due)
    }
}
