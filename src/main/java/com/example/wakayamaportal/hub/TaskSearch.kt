/*
 * Builds the normalized keys behind task search. Title and course are matched against each query
 * token, and course names are deduplicated and sorted for the filter list. Blank courses appear as
 * "科目なし" everywhere, so filtering on that label matches tasks with no course.
 */
package com.example.wakayamaportal.hub

import java.text.Normalizer
import java.util.HashSet
import java.util.Locale

/**
 * NFKC folds full-width forms, then case is lowered and all whitespace, including U+3000, is
 * removed: "ＡＢＣ 演習" becomes "abc演習".
 */
fun taskSearchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .filterNot { it.isWhitespace() || it.code == 0x3000 }

fun taskSearchCourse(value: String): String =
    value.trim().ifBlank { "科目なし" }

fun matchesTaskSearch(
    title: String,
    course: String,
    query: String,
    selectedCourse: String?
): Boolean {
    val visibleCourse = taskSearchCourse(course)
    if (selectedCourse != null && taskSearchKey(visibleCourse) != taskSearchKey(selectedCourse)) {
        return false
    }
    val tokens = Normalizer.normalize(query, Normalizer.Form.NFKC)
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .map(::taskSearchKey)
    if (tokens.isEmpty()) return true
    val titleKey = taskSearchKey(title)
    val courseKey = taskSearchKey(visibleCourse)
    // Every token must occur in the title or the course (AND semantics). An empty query matches
    // everything.
    return tokens.all { titleKey.contains(it) || courseKey.contains(it) }
}

fun taskSearchCourses(names: List<String>): List<String> {
    val seen = HashSet<String>()
    // Courses whose keys are equal are merged, keeping the first spelling, and the result is
    // sorted by key.
    return names.map(::taskSearchCourse)
        .filter { course -> seen.add(taskSearchKey(course)) }
        .sortedBy(::taskSearchKey)
}
