package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.ui.theme.OutlinedButton

/**
 * Shows one course's saved notes. In select mode every note gets a toggle. Otherwise unreviewed
 * notes come first and reviewed material sits in collapsible sections below.
 */
@Composable
private fun LazyItemScope.NotesGroupItem(
    group: StudyNoteCourseGroup,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    groups: List<StudyNoteLessonGroup>,
    reviewedGroupsExpanded: MutableState<Boolean>,
    listState: LazyListState,
    pendingCollection: MutableState<Pair<Int, Int>>,
    searchQuery: MutableState<String>,
    onNoteClick: (StudyNote) -> Unit,
    reviewedNotesExpanded: MutableState<Boolean>,
    collectionDialogVisible: MutableState<Boolean>
) {
    SectionCard(
        "保存済みノート",
        if (selectMode.value) "${selectedIds.value.size}件選択中。2件以上でまとめを作れます。" else "",
        if (group.notes.size >= 2) {
            { OutlinedButton({ selectMode.value = !selectMode.value; selectedIds.value = emptySet() }, colors = seasideTextButtonColors()) { Text(if (selectMode.value) "やめる" else "まとめる") } }
        } else null
    ) {
        if (group.notes.isEmpty()) {
            EmptyMessage(
                "ノートなし",
                "この科目のMoodle動画を要約すると、ここに保存されます。"
            )
        } else {
            val sortedNotes = group.notes.sortedByDescending { note -> note.savedAtMillis }
            // Select mode lists reviewed notes too, so any note can go into a collection.
            val reviewableNotes = if (selectMode.value) {
                sortedNotes
            } else {
                sortedNotes.filterNot { note -> note.isReviewed }
            }
            // A group counts here only if it has a collection and passes isReviewedLessonGroup.
            val reviewedGroups = groups.filter { groupItem ->
                groupItem.collection != null && isReviewedLessonGroup(groupItem)
            }
            // Ids already shown inside a reviewed group, so those notes are not listed again as
            // standalone.
            val reviewedGroupNoteIds = reviewedGroups
                .flatMap { groupItem -> groupItem.notes }
                .map { note -> note.id }
                .toSet()
            // Reviewed notes that are not already shown inside a reviewed lesson group
            val reviewedStandaloneNotes = sortedNotes.filter { note ->
                note.isReviewed && note.id !in reviewedGroupNoteIds
            }
            if (selectMode.value) {
                // The button is always shown, but it opens the dialog only when two or more notes
                // are selected.
                QuickAccessButton(
                    if (selectedIds.value.size >= 2) "選択した${selectedIds.value.size}件でまとめを作成" else "2件以上選んでまとめを作成",
                    Modifier.fillMaxWidth(),
                    { if (selectedIds.value.size >= 2) collectionDialogVisible.value = true }
                )
                Spacer(Modifier.height(10.dp))
            }
            reviewableNotes.sortedByDescending { note -> note.savedAtMillis }.forEach { note ->
                if (selectMode.value) {
                    StudyNoteSelectableRow(
                        note,
                        note.id in selectedIds.value,
                        {
                            // Assigns a new set instead of changing the old one, so the state
                            // change is seen and the list recomposes.
                            selectedIds.value = if (note.id in selectedIds.value) {
                                selectedIds.value - note.id
                            } else {
                                selectedIds.value + note.id
                            }
                        }
                    )
                } else {
                    StudyNoteListRow(note, { onNoteClick(note) })
                }
                Spacer(Modifier.height(if (selectMode.value) 8.dp else 0.dp))
            }
            // Shown only when every note is reviewed and something is listed below.
            if (!selectMode.value && reviewableNotes.isEmpty() && (reviewedGroups.isNotEmpty() || reviewedStandaloneNotes.isNotEmpty())) {
                EmptyMessage(
                    "未復習のノートはありません",
                    "復習済みのまとめと単体ノートは下に整理しています。"
                )
                Spacer(Modifier.height(10.dp))
            }
            // Reviewed sections are hidden in select mode, where all notes are already listed
            // above.
            if (!selectMode.value && reviewedGroups.isNotEmpty()) {
                StudyReviewedLessonGroupsCompact(
                    reviewedGroups,
                    reviewedGroupsExpanded.value,
                    { reviewedGroupsExpanded.value = !reviewedGroupsExpanded.value },
                    { collection ->
                        openCollection(
                            listState,
                            pendingCollection,
                            searchQuery,
                            collection
                        )
                    },
                    onNoteClick,
                    "復習済みのまとめ"
                )
                Spacer(Modifier.height(10.dp))
            }
            if (!selectMode.value && reviewedStandaloneNotes.isNotEmpty()) {
                StudyReviewedNotesCompact(
                    reviewedStandaloneNotes,
                    reviewedNotesExpanded.value,
                    { reviewedNotesExpanded.value = !reviewedNotesExpanded.value },
                    onNoteClick
                )
                Spacer(Modifier.height(10.dp))
            }
        }

    }
}
