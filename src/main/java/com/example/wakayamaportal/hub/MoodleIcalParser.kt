/*
 * Turns raw iCalendar text into a sorted list of HubTask objects. Folded lines are first joined,
 * then each VEVENT block is read into a map of property name to decoded value. Each event is
 * mapped to a task keyed "ical:" plus its UID, carrying over user state from a matching earlier
 * task. Start/end pairs are collapsed and the result is sorted. The date formats are single shared
 * instances used by every call.
 */
package com.example.wakayamaportal.hub

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MoodleIcalParser {
    /**
     * Sorts important tasks first, then tasks with a due time ahead of those without, then by
     * earliest due time; a null due time sorts as Long.MAX_VALUE.
     */
    private val importantFirst = compareByDescending<HubTask> { it.isImportant }
    private val noDueLast = importantFirst.then(compareBy<HubTask> { it.dueAtMillis == null })
    private val TaskSort = noDueLast.thenBy { it.dueAtMillis ?: Long.MAX_VALUE }
    private val UtcDateTimeFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val LocalDateTimeFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
    private val LocalDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    /**
     * Drops events with a blank UID or SUMMARY. When existingTasks has the same key, its status,
     * timestamps, isNew and isImportant are kept. Its sourceType is kept only if it also has a
     * non-blank sourceUrl. A blank URL in the feed falls back to the stored one.
     */
    fun parseTasks(raw: String, existingTasks: Map<String, HubTask> = emptyMap()): List<HubTask> {
        return parseEvents(raw)
            .mapNotNull { event ->
                val uid = event["UID"].orEmpty().trim()
                val summary = event["SUMMARY"].orEmpty().trim()
                if (uid.isBlank() || summary.isBlank()) {
                    return@mapNotNull null
                }

                val taskId = "ical:$uid"
                val existing = existingTasks[taskId]
                val category = event["CATEGORIES"].orEmpty()
                val description = event["DESCRIPTION"].orEmpty()
                HubTask(
                    key = taskId,
                    title = summary,
                    courseTitle = inferCourseTitle(category, summary, description),
                    dueAtMillis = parseDateMillis(event["DTSTART"]),
                    sourceType = existing?.sourceType?.takeIf { existing.sourceUrl.isNotBlank() } ?: inferSourceType(summary),
                    sourceUrl = event["URL"].orEmpty().trim().ifBlank { existing?.sourceUrl.orEmpty() },
                    summary = description.trim(),
                    status = existing?.status ?: TaskStatus.NEW,
                    statusUpdatedAt = existing?.statusUpdatedAt ?: 0L,
                    isNew = existing?.isNew ?: true,
                    isImportant = existing?.isImportant ?: false
                )
            }
            .collapseMoodleStartEndPairs()
            .sortedWith(TaskSort)
    }

    /**
     * Ignores lines outside BEGIN:VEVENT/END:VEVENT, and drops a block with no END line.
     * Parameters are cut from the name, so "DTSTART;VALUE=DATE:x" is stored under DTSTART. Lines
     * with no colon, or a colon at index 0, are skipped. A repeated property is joined to the
     * earlier value with a newline.
     */
    private fun parseEvents(raw: String): List<Map<String, String>> {
        val events = mutableListOf<Map<String, String>>()
        var current: MutableMap<String, String>? = null
        unfoldLines(raw).forEach { line ->
            when {
                line == "BEGIN:VEVENT" -> current = mutableMapOf()
                line == "END:VEVENT" -> {
                    current?.let { events.add(it.toMap()) }
                    current = null
                }
                current != null -> {
                    val separator = line.indexOf(':')
                    if (separator > 0) {
                        val key = line.substring(0, separator).substringBefore(';')
                        val value = decodeIcalText(line.substring(separator + 1))
                        current?.set(key, current?.get(key)?.let { "$it\n$value" } ?: value)
                    }
                }
            }
        }
        return events
    }

    // Lines starting with a space or tab continue the previous line.
    private fun unfoldLines(raw: String): List<String> {
        val lines = mutableListOf<String>()
        raw.replace("\r\n", "\n")
            .replace('\r', '\n')
            .split('\n')
            .forEach { line ->
                if ((line.startsWith(" ") || line.startsWith("\t")) && lines.isNotEmpty()) {
                    lines[lines.lastIndex] = lines.last() + line.drop(1)
                } else if (line.isNotBlank()) {
                    lines.add(line)
                }
            }
        return lines
    }

    private fun parseDateMillis(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) {
            return null
        }

        // A trailing Z is read as UTC with the form yyyyMMddTHHmmssZ. Fifteen characters are read
        // as date and time in the device's default zone, and eight characters as local midnight.
        // Any other length, or a parse failure, gives null.
        val format = when {
            raw.endsWith("Z") -> UtcDateTimeFormat
            raw.length == 15 -> LocalDateTimeFormat
            raw.length == 8 -> LocalDateFormat
            else -> return null
        }

        return runCatching { format.parse(raw)?.time }.getOrNull()
    }

    /**
     * Unescapes backslash, semicolon, comma and n/N (as newline). A backslash before any other
     * character is left as is.
     */
    private fun decodeIcalText(text: String): String {
        return Regex("""\\([\\;,nN])""").replace(text) { match ->
            when (val escaped = match.groupValues[1]) {
                "n", "N" -> "\n"
                else -> escaped
            }
        }
    }

    /**
     * The first matching phrase wins. Longer phrases are tested before the shorter fragments they
     * contain, so reordering these branches changes the result.
     */
    private fun inferSourceType(title: String): String {
        return when {
            title.contains("\u63d0\u51fa\u671f\u9650") -> "ical_due"
            title.contains("\u53d7\u9a13\u53ef\u80fd\u671f\u9593\u306e\u7d42\u4e86") -> "ical_end"
            title.contains("\u7d42\u4e86") -> "ical_end"
            title.contains("\u53d7\u9a13\u53ef\u80fd\u671f\u9593\u306e\u958b\u59cb") -> "ical_start"
            title.contains("\u958b\u59cb") -> "ical_start"
            else -> "ical_event"
        }
    }

    /**
     * Uses CATEGORIES unless it is blank or exactly "Moodle". Next it tries the title text after
     * the last fixed marker character, cut before a fixed suffix; this needs at least 3 characters
     * and none of the excluded words. After that it takes the first trimmed description line of
     * 3–40 characters that avoids the listed words and does not start with "*". Otherwise it
     * returns "".
     */
    private fun inferCourseTitle(category: String, title: String, description: String): String {
        val normalizedCategory = category.trim()
        if (normalizedCategory.isNotBlank() && normalizedCategory != "Moodle") {
            return normalizedCategory
        }

        title.substringAfterLast("\uff09", "")
            .substringBefore(" \u306e")
            .trim()
            .takeIf { value ->
                value.length >= 3 &&
                    !value.contains("\u63d0\u51fa") &&
                    !value.contains("\u53d7\u9a13")
            }
            ?.let { return it }

        description.lineSequence()
            .map { it.trim() }
            .firstOrNull { line ->
                line.length in 3..40 &&
                    !line.contains("\u63d0\u51fa") &&
                    !line.contains("\u7de0") &&
                    !line.contains("\u70b9") &&
                    !line.contains("\u304f\u3060\u3055\u3044") &&
                    !line.startsWith("*")
            }
            ?.let { return it }

        return ""
    }
}
