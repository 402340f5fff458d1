/*
 * Renders the study notes screen as one lazy list whose layout depends on the UI state. With no
 * course selected and flatList off, it shows one summary card per course. Otherwise it shows notes
 * grouped under lesson headings, or under a single flat heading. The notes come from
 * browseStudyNotes, which receives the state's course, query, review filter and order plus the set
 * of courses the visibility controller hides. Taps go back to the view model through openCourse,
 * openNote, query and refresh. Copying goes to the caller's copy callback.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppIcon
import com.example.wakayamaportal.hub.CourseVisibilityButton
import com.example.wakayamaportal.hub.CourseVisibilityController
import com.example.wakayamaportal.hub.UiSymbol
import com.example.wakayamaportal.hub.rememberCourseVisibility
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.pelbeNixShape

/**
 * 学習ノートを科目ごとの積み上げ一覧として表示する。
 */
@Composable
fun StudyNotesList(
    state: StudyNotesUiState,
    model: StudyNotesViewModel,
    copy: (String, String) -> Unit,
) {
    // The visibility value is read on each recomposition, so hiding or showing a course recomputes
    // hiddenCourses and both browse results.
    val courseVisibility = rememberCourseVisibility()
    // Uses the same "未分類" fallback for blank names and the same cleanLabel call as the course
    // grouping below, so the names given to the visibility button match the group keys; distinct
    // keeps one entry per course.
    val visibleCourses = state.notes.map { note ->
        cleanLabel(note.courseName.ifBlank { "未分類" })
    }.distinct()
    // Only labels present in the current notes are checked with isHidden, and the resulting set
    // feeds both browse calls.
    val hiddenCourses = visibleCourses.filter { courseVisibility.value.isHidden(it) }.toSet()
    val visibleNotes = browseStudyNotes(
        state.notes, state.course, state.query, state.reviewFilter, state.order, hiddenCourses,
    )
    // Runs the same browse with the review filter forced to ALL to get the base count for the
    // summary line. For example, if 8 notes match the course and query and 3 of them pass the
    // review filter, the line reads 3件表示 / 対象 8件.
    val remainingVisibleNotes = browseStudyNotes(
        state.notes, state.course, state.query, NoteReviewFilter.ALL, state.order, hiddenCourses,
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "search") {
            Column {
                // The visibility button appears only on the all-courses view, where its list of
                // course names applies.
                if (state.course == null) {
                    CourseVisibilityButton(
                        courseNames = visibleCourses,
                        controller = courseVisibility,
                        onOpenCourse = model::openCourse,
                    )
                }
                OutlinedTextField(
                    state.query, model::query, Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("内容検索") },
                    leadingIcon = { AppIcon(UiSymbol.Search, Modifier.size(20.dp)) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                StudyNoteBrowseControls(state, model)
                Text(
                    "${visibleNotes.size}件表示 / 対象 ${remainingVisibleNotes.size}件・未復習 ${remainingVisibleNotes.count { !it.isReviewed }}件",
                    Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Disabled while state.refreshing is true, so this button cannot start another
                // refresh until the state reports the current one finished.
                TextButton(model::refresh, enabled = !state.refreshing, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("更新")
                }
            }
        }
        // The message depends only on the query and the review filter. A blank query with filter
        // ALL gives the default text; any other combination suggests resetting the conditions.
        if (visibleNotes.isEmpty()) item(key = "empty") {
            Text(
                if (state.query.isBlank() && state.reviewFilter == NoteReviewFilter.ALL)
                    "表示するノートはありません。AI要約で作成したノートがここに表示されます。"
                else "条件に一致するノートはありません。条件をリセットすると、ほかのノートも表示できます。",
            )
        }
        // Course summary cards appear only at the top level with grouping on. Selecting a course
        // or turning on flatList falls through to note rows.
        if (state.course == null && !state.flatList) {
            // The key prefixes keep course, heading and note keys from colliding in one
            // LazyColumn, which rejects duplicate keys.
            items(
                visibleNotes.groupBy { cleanLabel(it.courseName.ifBlank { "未分類" }) }.toList(),
                key = { "course:${it.first}" },
            ) { (course, notes) ->
                NoteBrowseCard(onClick = { model.openCourse(course) }) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        AppIcon(UiSymbol.Folder, Modifier.size(22.dp))
                        Text(course, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp))
                    }
                    // Lessons are counted as distinct lessonGroupKey values, so notes with keys A,
                    // A and B show 授業回 2 / ノート 3.
                    Text(
                        "授業回 ${notes.map { it.lessonGroupKey() }.distinct().size} / ノート ${notes.size} / 未復習 ${notes.count { !it.isReviewed }}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // groupBy never yields an empty group, so maxOf always has at least one
                    // createdAt to compare.
                    val newest = notes.maxOf { it.createdAt }
                    Text(
                        "最新: ${formatTime(newest)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // Flat mode wraps all visible notes in a single group, so the same heading-plus-rows
            // loop serves both modes.
            val groups = if (state.flatList) {
                listOf("ノート一覧" to visibleNotes)
            } else {
                visibleNotes.groupBy { it.lessonGroupKey() }.toList()
            }
            // Each group emits its heading item first and then its note items, which keeps every
            // heading directly above its notes.
            groups.forEach { (lesson, notes) ->
                item(key = "heading:$lesson") {
                    Text(lesson, style = MaterialTheme.typography.titleMedium)
                }
                items(notes, key = { "note:${it.id}" }) { note ->
                    NoteBrowseCard(onClick = { model.openNote(note) }) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            AppIcon(UiSymbol.Note, Modifier.size(22.dp))
                            Text(
                                "${note.noteKindLabel()} · ${cleanLabel(note.lessonTitle)}",
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp))
                        }
                        // The course name appears per note only outside a course view, where notes
                        // from different courses can appear together.
                        if (state.course == null) {
                            Text(
                                cleanLabel(note.courseName.ifBlank { "未分類" }),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Text(
                            formatTime(note.createdAt) + " / " + if (note.isReviewed) "復習済み" else "未復習",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The summary is capped at two lines with an ellipsis, which keeps each
                        // card's height bounded.
                        Text(
                            note.shortSummary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Passes a fixed label and the note's copy text to the caller's callback
                        // rather than to the view model.
                        TextButton(
                            { copy("学習ノート", note.copyText()) },
                            Modifier.heightIn(min = 48.dp),
                            content = { Text("コピー") },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Makes the whole full-width surface one click target announced as a button. Content is laid out
 * in a padded column at least 64 dp tall with 6 dp gaps.
 */
@Composable
private fun NoteBrowseCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick),
        shape = pelbeNixShape(14),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .heightIn(min = 64.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}
