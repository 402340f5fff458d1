package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteStore

private fun StudyNoteStore.saveMemo(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    originalMemo: String,
    currentMemo: String
): CollectionTextSaveResult =
    saveCollectionText(
        collection.id,
        CollectionTextField.MEMO,
        originalMemo,
        currentMemo
    ).also { result ->
        if (result is CollectionTextSaveResult.Saved) {
            // Only a Saved result bumps the key; any other result leaves it unchanged, so the
            // screen does not reload.
            refreshKey.intValue += 1
        }
    }

private fun StudyNoteStore.setCollectionReviewed(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    reviewed: Boolean
) {
    // The collection flag and every note in it get the same reviewed value. The key is bumped
    // once, after all of the writes.
    updateCollectionReviewed(collection.id, reviewed)
    collection.noteIds.forEach { noteId -> updateReviewed(noteId, reviewed) }
    refreshKey.intValue += 1
}

private fun StudyNoteStore.updateReportMaterialPack(
    collection: StudyNoteCollection,
    refreshKey: MutableIntState,
    text: String
) {
    updateCollectionReportMaterialPack(collection.id, text)
    refreshKey.intValue += 1
}

private fun StudyNoteStore.deleteCollectionAndCount(
    collection: StudyNoteCollection,
    closeCollection: (Boolean) -> Unit,
    refreshKey: MutableIntState
) {
    deleteCollection(collection.id)
    // The collection view is closed before the refresh so the reload does not show the deleted
    // collection.
    closeCollection(false)
    refreshKey.intValue += 1
}

@Composable
private fun LazyItemScope.CourseGroupItem(
    group: StudyNoteCourseGroup,
    onManage: () -> Unit,
    courseVisibility: CourseVisibilityController,
    closeCourse: () -> Unit
) {
    StudyNoteCourseDetailHeader(
        title = group.title,
        itemCount = group.notes.size,
        onBack = { closeCourse() },
        onManage = onManage,
        onHideFromFilter = {
            val title = group.title
            // Hidden courses are moved into the last default group.
            courseVisibility.update { prefs ->
                prefs.hide(listOf(title), CourseVisibility.defaultGroups.last())
            }
            closeCourse()
        }
    )
}

@Composable
private fun ColumnScope.LessonGroupsSection(
    lessonGroups: List<StudyNoteLessonGroup>,
    suggestions: List<StudyNoteCollectionSuggestion>,
    showReviewedLessonGroups: MutableState<Boolean>,
    openCollection: (StudyNoteCollection) -> Unit,
    onRequestReviewCollection: (StudyNoteCollection) -> Unit,
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    refreshKey: MutableIntState
) {
    // Lessons are split by their reviewed state, so each one appears in exactly one of the two
    // lists.
    val activeLessonGroups = lessonGroups.filterNot(StudyNoteLessonGroup::isReviewedLessonGroup)
    val reviewedLessonGroups = lessonGroups.filter(StudyNoteLessonGroup::isReviewedLessonGroup)
    suggestions.forEach { suggestion ->
        StudyNoteCollectionSuggestionCard(
            suggestion = suggestion,
            onCreateOrUpdate = {
                val existingCollection = suggestion.existingCollection
                if (existingCollection == null) {
                    // A new collection stores its notes in ascending note id order, not the order
                    // the suggestion lists them.
                    store.saveCollection(
                        courseTitle = group.title,
                        title = suggestion.title,
                        noteIds = suggestion.notes.sortedBy(StudyNote::id).map(StudyNote::id)
                    )
                } else {
                    // Existing notes keep their order; new ones are appended.
                    val mergedOrder =
                        (existingCollection.noteIds + suggestion.notes.map(StudyNote::id))
                            .distinct()
                    // distinct() keeps the first occurrence, so existing [3, 1] plus suggested [1,
                    // 2, 3, 4] is stored as [3, 1, 2, 4].
                    store.updateCollectionOrder(existingCollection.id, mergedOrder)
                }
                refreshKey.intValue += 1
            }
        )
        Spacer(Modifier.height(10.dp))
    }
    // The "no lessons" message appears only when the course has no lesson groups at all, not when
    // every lesson is reviewed.
    if (lessonGroups.isEmpty()) {
        EmptyMessage(
            title = "授業回なし",
            body = "この科目のノートが増えると、授業回ごとにここへまとまります。"
        )
    } else {
        activeLessonGroups.forEach { lessonGroup ->
            StudyNoteLessonGroupCard(
                lessonGroup,
                onClick = { collection -> openCollection(collection) },
                onRequestReviewComplete = onRequestReviewCollection
            )
            Spacer(Modifier.height(10.dp))
        }
        // This covers the case where every lesson is reviewed, so the active list is empty but the
        // compact reviewed list below is not.
        if (activeLessonGroups.isEmpty() && reviewedLessonGroups.isNotEmpty()) {
            EmptyMessage(
                title = "未復習の授業回はありません",
                body = "復習済みの授業回は下にまとめています。"
            )
            Spacer(Modifier.height(10.dp))
        }
        if (reviewedLessonGroups.isNotEmpty()) {
            StudyReviewedLessonGroupsCompact(
                reviewedLessonGroups,
                expanded = showReviewedLessonGroups.value,
                onToggleExpanded = {
                    showReviewedLessonGroups.value = !showReviewedLessonGroups.value
                },
                onClick = { collection -> openCollection(collection) },
                onRequestReviewComplete = onRequestReviewCollection
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}
