package com.example.wakayamaportal.hub

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private fun HubTask.isLegacyGeneratedTask(): Boolean =
    sourceType == "generated" || key.startsWith("generated:economics_intro_quiz:")

private fun Long?.isDueToday(): Boolean {
    val value = this ?: return false
    val startOfDay = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Clone so that advancing the end leaves the start at midnight.
    val endOfDay = startOfDay.clone() as Calendar
    endOfDay.add(Calendar.DATE, 1)
    return value in startOfDay.timeInMillis until endOfDay.timeInMillis
}

private fun HubTask.isStoredManualTask(): Boolean =
    sourceType == "manual" || key.startsWith("manual_")

/**
 * Up to three fingerprints: trimmed key, Moodle activity, and normalized course|title with due
 * day. Blank parts are skipped, so the set can be empty.
 */
internal fun HubTask.doneTaskFingerprints(): Set<String> {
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
 * Lowercased, so ".../mod/assign/view.php?id=42" gives "moodle:assign:42"; unmatched or blank URLs
 * give "".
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
 * U+3000 is replaced first because \s does not match it by default; "【課題】 レポート" becomes "課題 レポート".
 */
private fun String.toDoneFingerprintText(): String =
    trim()
        .lowercase(Locale.JAPAN)
        .replace("\u3000", " ")
        .replace(Regex("\\s+"), " ")
        .replace(Regex("[\\[\\]（）()「」『』【】、。:：]"), "")

private fun formatDoneFingerprintDay(millis: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(Date(millis))
