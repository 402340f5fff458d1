/*
 * Sorts study notes and saved collections into per-course groups and, within a course, into lesson
 * groups. It also suggests collections for numbered series such as "(2/5)" and narrows course
 * groups by a search string or a StudyNoteFilter. The functions keep no state of their own: each
 * builds new lists from the lists it is given. Course grouping relies on normalizeStudyCourseName
 * and the course-match helpers. Lesson grouping and suggestions share parseStudyNoteSeriesInfo and
 * the private normalizers and comparators below.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import java.util.Locale

/**
 * Makes one group per course, in course order, keyed by the normalized course name or by the raw
 * title when that name is blank. A note that matches several courses appears in each of their
 * groups. Notes and collections left over are grouped by their own courseName, and a blank
 * courseName becomes "未分類". A leftover label whose key matches an existing group is merged into
 * that group, with duplicates removed by id.
 */
fun buildStudyNoteCourseGroups(
    notes: List<StudyNote>,
    collections: List<StudyNoteCollection>,
    courses: List<HubCourse>
): List<StudyNoteCourseGroup> {
    val assignedNoteIds = linkedSetOf<String>()
    val assignedCollectionIds = linkedSetOf<String>()
    val groups = linkedMapOf<String, StudyNoteCourseGroup>()

    courses.forEach { course ->
        val courseName = normalizeStudyCourseName(course.title)
        val courseNotes = notes.filter { studyNoteMatchesCourse(it, courseName) }
        val courseCollections = collections.filter { studyCollectionMatchesCourse(it, courseName) }
        assignedNoteIds += courseNotes.map { it.id }
        assignedCollectionIds += courseCollections.map { it.id }
        // When two courses normalize to the same key, the later course replaces the earlier group,
        // but the earlier course's ids stay marked as assigned.
        groups[courseName.ifBlank { course.title }] = StudyNoteCourseGroup(course.title, courseNotes, courseCollections)
    }

    val unmatchedNotes = notes.filter { it.id !in assignedNoteIds }
    val unmatchedCollections = collections.filter { it.id !in assignedCollectionIds }
    (unmatchedNotes.map { it.courseName.ifBlank { "未分類" } } + unmatchedCollections.map { it.courseName.ifBlank { "未分類" } })
        .distinct()
        .forEach { label ->
            val key = normalizeStudyCourseName(label).ifBlank { label }
            val existing = groups[key]
            // Filtering uses the raw label, not the key, so two labels that normalize to the same
            // key are merged through the existing branch.
            val addNotes = unmatchedNotes.filter { (it.courseName.ifBlank { "未分類" }) == label }
            val addCollections = unmatchedCollections.filter { (it.courseName.ifBlank { "未分類" }) == label }
            groups[key] = if (existing != null) {
                existing.copy(
                    notes = (existing.notes + addNotes).distinctBy { it.id },
                    collections = (existing.collections + addCollections).distinctBy { it.id }
                )
            } else {
                StudyNoteCourseGroup(label, addNotes, addCollections)
            }
        }

    // The linked map keeps courses first in input order, then new labels in order of first
    // appearance.
    return groups.values.toList()
}

/**
 * Each collection becomes a group of the notes it lists, looked up in allNotes, so its members
 * need not be in courseNotes and unknown ids are dropped. Course notes claimed by no collection
 * are grouped by studyLessonGroupTitle. A note listed in two collections appears in both groups.
 */
fun buildStudyNoteLessonGroups(
    courseNotes: List<StudyNote>,
    collections: List<StudyNoteCollection>,
    allNotes: List<StudyNote>
): List<StudyNoteLessonGroup> {
    val byId = allNotes.associateBy { it.id }
    val usedNoteIds = linkedSetOf<String>()
    val collectionGroups = collections.map { collection ->
        val notes = collection.noteIds.mapNotNull { byId[it] }.sortedWith(studyLessonNoteComparator())
        usedNoteIds += notes.map { it.id }
        StudyNoteLessonGroup(collection.title.ifBlank { "授業回まとめ" }, notes, collection)
    }
    val titleGroups = courseNotes
        .filter { it.id !in usedNoteIds }
        .groupBy { it.studyLessonGroupTitle() }
        .map { (title, notes) -> StudyNoteLessonGroup(title, notes.sortedWith(studyLessonNoteComparator())) }
    return (collectionGroups + titleGroups)
        .filter { it.notes.isNotEmpty() }
        .sortedWith(studyLessonGroupComparator())
}

/**
 * A collection's own flag decides when there is one; otherwise the group counts as reviewed only
 * if it has notes and all of them are reviewed, so an empty group gives false.
 */
fun StudyNoteLessonGroup.isReviewedLessonGroup(): Boolean =
    collection?.isReviewed ?: notes.takeIf { it.isNotEmpty() }?.all { it.isReviewed } ?: false

/**
 * Notes whose lesson or page title parses as a series are grouped by normalized base title and
 * total. For example, "統計学 (1/3)" and "統計学（2/3）" share the key ("統計学", 3). When a matching
 * collection lacks some notes, only the missing ones are suggested. With no matching collection,
 * at least two notes are needed. Suggestions for existing collections sort first, then by title.
 */
fun buildStudyNoteCollectionSuggestions(
    notes: List<StudyNote>,
    collections: List<StudyNoteCollection>
): List<StudyNoteCollectionSuggestion> {
    val parsedNotes = notes.mapNotNull { note ->
        val info = parseStudyNoteSeriesInfo(note.lessonTitle)
            ?: parseStudyNoteSeriesInfo(note.pageTitle)
        info?.let { it to note }
    }

    return parsedNotes
        .groupBy { (info, _) -> info.baseTitle.normalizeStudySeriesTitle() to info.total }
        .mapNotNull { (_, pairs) ->
            val infos = pairs.map { it.first }
            val sourceNotes = pairs.map { it.second }.distinctBy { it.id }
            val orderedNotes = sourceNotes.sortedBy { note ->
                val parsedInfo = parseStudyNoteSeriesInfo(note.lessonTitle)
                    ?: parseStudyNoteSeriesInfo(note.pageTitle)
                parsedInfo?.index ?: Int.MAX_VALUE
            }
            // The shown title comes from the first parsed note in the group.
            val info = infos.firstOrNull() ?: return@mapNotNull null
            if (info.total <= 1 || orderedNotes.isEmpty()) return@mapNotNull null
            val title = info.baseTitle.ifBlank { "授業回まとめ" }
            val noteIds = orderedNotes.map { it.id }.toSet()
            val normalizedTitle = title.normalizeStudySeriesTitle()
            // The first collection wins if it shares any note, or if its non-empty normalized title
            // equals, contains or is contained in the series title.
            val existingCollection = collections.firstOrNull { collection ->
                val collectionTitle = collection.title.normalizeStudySeriesTitle()
                collection.noteIds.any { it in noteIds } ||
                    collectionTitle.isNotEmpty() && (collectionTitle == normalizedTitle ||
                    collectionTitle.contains(normalizedTitle) ||
                    normalizedTitle.contains(collectionTitle))
            }
            val missingNotes = orderedNotes.filter { it.id !in (existingCollection?.noteIds ?: emptyList()).toSet() }
            when {
                existingCollection != null && missingNotes.isNotEmpty() -> StudyNoteCollectionSuggestion(
                    title = title,
                    savedCount = (existingCollection.noteIds.toSet() + missingNotes.map { it.id }).size.coerceAtMost(info.total),
                    totalCount = info.total,
                    notes = missingNotes,
                    existingCollection = existingCollection
                )
                existingCollection == null && orderedNotes.size >= 2 -> StudyNoteCollectionSuggestion(
                    title = title,
                    savedCount = orderedNotes.size.coerceAtMost(info.total),
                    totalCount = info.total,
                    notes = orderedNotes
                )
                else -> null
            }
        }
        .sortedWith(compareByDescending<StudyNoteCollectionSuggestion> { it.existingCollection != null }.thenBy { it.title.lowercase(Locale.JAPAN) })
}

// Parses series titles such as "Title (2/5)" or "Title 2/5".
fun parseStudyNoteSeriesInfo(title: String): StudyNoteSeriesInfo? {
    // Full-width parentheses and slash become ASCII so one pattern covers both forms.
    val normalized = title.replace('（', '(')
        .replace('）', ')')
        .replace('／', '/')
        .trim()
    // The parenthesized counter is tried first, then a bare counter after whitespace; the lazy
    // 2–120 character prefix becomes the base title.
    val match = Regex("(.{2,120}?)\\(\\s*(\\d{1,2})\\s*/\\s*(\\d{1,2})\\s*\\)").find(normalized)
        ?: Regex("(.{2,120}?)\\s+(\\d{1,2})\\s*/\\s*(\\d{1,2})").find(normalized)
        ?: return null

    val index = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
    val total = match.groupValues.getOrNull(3)?.toIntOrNull() ?: return null
    // Rejects index 0, an index above the total, and totals over 30, so "(4/3)" gives null.
    if (index !in 1..total || total !in 1..30) return null

    // Trailing 「, 『, whitespace, colons, hyphens and ー are stripped, so "講義 - (2/5)" gives the
    // base "講義".
    val rawBase = match.groupValues.getOrNull(1).orEmpty()
        .replace(Regex("[「『\\s:：\\-ー]+$"), "")
        .trim()
    if (rawBase.isBlank()) return null
    return StudyNoteSeriesInfo(rawBase, index, total)
}

/**
 * Builds the comparison key for series titles by removing counters, dropping everything from the
 * first 「 or 『, removing all whitespace and lowercasing. For example, "Data Science 「第2回」 (2/5)"
 * becomes "datascience".
 */
private fun String.normalizeStudySeriesTitle(): String =
    replace('（', '(')
        .replace('）', ')')
        .replace('／', '/')
        .replace(Regex("\\(\\s*\\d{1,2}\\s*/\\s*\\d{1,2}\\s*\\)"), "")
        .replace(Regex("\\s+\\d{1,2}\\s*/\\s*\\d{1,2}"), "")
        .replace(Regex("[「『].*$"), "")
        .replace(Regex("\\s+"), "")
        .lowercase(Locale.JAPAN)

/**
 * Uses the series base title from the lesson title, then the page title. Otherwise it strips
 * trailing counters and media suffixes such as "動画 2" from the fallback title, and keeps the
 * unstripped text if stripping leaves nothing.
 */
private fun StudyNote.studyLessonGroupTitle(): String {
    parseStudyNoteSeriesInfo(lessonTitle)?.let { return it.baseTitle }
    parseStudyNoteSeriesInfo(pageTitle)?.let { return it.baseTitle }
    val fallbackTitle = lessonTitle.ifBlank { pageTitle }
        .ifBlank { "授業ノート" }
    return fallbackTitle
        .replace(Regex("\\s*\\(\\s*\\d{1,2}\\s*/\\s*\\d{1,2}\\s*\\)\\s*$"), "")
        .replace(Regex("\\s+\\d{1,2}\\s*/\\s*\\d{1,2}\\s*$"), "")
        .replace(Regex("\\s*(動画|音声|録音|資料)\\s*\\d{1,2}\\s*$"), "")
        .trim()
        .ifBlank { fallbackTitle }
}

/**
 * Returns n from "第n回" (up to three digits), or null when absent.
 */
private fun studyLessonNumber(title: String): Int? {
    val normalized = title.replace('（', '(').replace('）', ')').trim()
    return Regex("第\\s*(\\d{1,3})\\s*回").find(normalized)?.groupValues?.getOrNull(1)?.toIntOrNull()
}

/**
 * Recording checks come before video counts, so a recording that has videos is still labeled 録音.
 */
fun StudyNote.studyNoteKindLabel(): String = when {
    noteType == "recording" || pageTitle.startsWith("講義録音") || lessonTitle.startsWith("講義録音") -> "録音"
    noteType == "moodle_audio" -> "Moodle音声"
    noteType == "multi_video_combined" || videoCount > 1 -> "まとめ"
    videoCount > 0 -> "動画${videoCount}本"
    else -> "ノート"
}

/**
 * Orders notes by series index, then 第n回 number, then lowercased lesson title, then createdAt; a
 * missing number maps to Int.MAX_VALUE so those notes sort last.
 */
private fun studyLessonNoteComparator(): Comparator<StudyNote> =
    compareBy<StudyNote> {
        parseStudyNoteSeriesInfo(it.lessonTitle)?.index ?: parseStudyNoteSeriesInfo(it.pageTitle)?.index ?: Int.MAX_VALUE
    }.thenBy {
        studyLessonNumber(it.lessonTitle) ?: studyLessonNumber(it.pageTitle) ?: Int.MAX_VALUE
    }.thenBy { it.lessonTitle.lowercase(Locale.JAPAN) }
        .thenBy { it.createdAt }

/**
 * Orders groups by the 第n回 number in the group title, else the smallest such number among its
 * notes. Ties go by smallest series index, then title, then newest createdAt first; a group
 * without notes counts as 0L.
 */
private fun studyLessonGroupComparator(): Comparator<StudyNoteLessonGroup> =
    compareBy<StudyNoteLessonGroup> {
        studyLessonNumber(it.title)
            ?: it.notes.mapNotNull { note -> studyLessonNumber(note.lessonTitle) ?: studyLessonNumber(note.pageTitle) }.minOrNull()
            ?: Int.MAX_VALUE
    }.thenBy {
        it.notes.mapNotNull { note ->
            parseStudyNoteSeriesInfo(note.lessonTitle)?.index ?: parseStudyNoteSeriesInfo(note.pageTitle)?.index
        }.minOrNull() ?: Int.MAX_VALUE
    }.thenBy { it.title.lowercase(Locale.JAPAN) }
        .thenByDescending { group -> group.notes.maxOfOrNull { it.createdAt } ?: 0L }

/**
 * A blank query returns the groups unchanged. A group whose title contains the query is kept
 * whole. Otherwise its notes and collections are filtered, and the group is dropped if nothing
 * remains. A collection also matches through any member note found in notes, with a linear lookup
 * per id.
 */
fun filterStudyNoteGroups(
    groups: List<StudyNoteCourseGroup>,
    notes: List<StudyNote>,
    query: String
): List<StudyNoteCourseGroup> {
    val needle = query.trim().lowercase(Locale.JAPAN)
    if (needle.isBlank()) return groups
    return groups.mapNotNull { group ->
        if (group.title.lowercase(Locale.JAPAN).contains(needle)) return@mapNotNull group
        val filteredNotes = group.notes.filter { it.studyNoteMatchesQuery(needle) }
        val filteredCollections = group.collections.filter { collection ->
            collection.title.lowercase(Locale.JAPAN).contains(needle) ||
                collection.courseName.lowercase(Locale.JAPAN).contains(needle) ||
                collection.userMemo.lowercase(Locale.JAPAN).contains(needle) ||
                collection.noteIds.mapNotNull { id -> notes.firstOrNull { it.id == id } }.any { it.studyNoteMatchesQuery(needle) }
        }
        if (filteredNotes.isEmpty() && filteredCollections.isEmpty()) return@mapNotNull null
        group.copy(notes = filteredNotes, collections = filteredCollections)
    }
}

/**
 * Unlike the search, these filters keep every group, even when a group ends up empty.
 */
fun applyStudyNoteFilter(
    groups: List<StudyNoteCourseGroup>,
    filter: StudyNoteFilter
): List<StudyNoteCourseGroup> = when (filter) {
    StudyNoteFilter.ALL -> groups
    StudyNoteFilter.UNREVIEWED -> groups.map { group ->
        group.copy(
            notes = group.notes.filter { !it.isReviewed },
            collections = group.collections.filter { !it.isReviewed }
        )
    }
    StudyNoteFilter.COLLECTIONS -> groups.map { it.copy(notes = emptyList()) }
    StudyNoteFilter.NOTES -> groups.map { it.copy(collections = emptyList()) }
}

/**
 * Each field is lowercased and searched as raw text, including the summary, key-term and quiz
 * strings.
 */
private fun StudyNote.studyNoteMatchesQuery(needle: String): Boolean =
    listOf(courseName, lessonTitle, pageTitle, shortSummary, transcript, userMemo, detailedSummaryJson, keyTermsJson, quizCandidatesJson)
        .any { it.lowercase(Locale.JAPAN).contains(needle) }
