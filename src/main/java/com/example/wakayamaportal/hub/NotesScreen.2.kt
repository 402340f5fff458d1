package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.ui.theme.OutlinedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SaveGroupButton(
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    selectedTitle: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    creatingCollection: MutableState<Boolean>,
    showCollectionDialog: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
) {
    // The button stays disabled until at least two notes are selected, so a saved collection
    // always starts with two or more ids.
    val enabled = selectedIds.value.size >= 2
    OutlinedButton(
        onClick = remember(store, group, selectedTitle, selectedIds, creatingCollection) {
            {
                saveCourseGroup(
                    store = store,
                    group = group,
                    selectedTitle = selectedTitle,
                    selectedIds = selectedIds,
                    creatingCollection = creatingCollection,
                    showCollectionDialog = showCollectionDialog,
                    collectionsRevision = collectionsRevision,
                )
            }
        },
        enabled = enabled,
        colors = seasideTextButtonColors(),
    ) {
        Text("この科目で表示")
    }
}

/**
 * Saves the selected notes of one course group as a collection: the group title becomes the title
 * and the current selectedTitle value becomes the description.
 */
private fun saveCourseGroup(
    store: StudyNoteStore,
    group: StudyNoteCourseGroup,
    selectedTitle: MutableState<String>,
    selectedIds: MutableState<Set<String>>,
    creatingCollection: MutableState<Boolean>,
    showCollectionDialog: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
) {
    val title = group.title
    val description = selectedTitle.value
    // Ids are stored in ascending note-id order, not the order they were picked in. Selected ids
    // that are not in this group's notes are dropped.
    val ids = group.notes
        .sortedBy { note -> note.id }
        .map { note -> note.id }
        .filter { it in selectedIds.value }
    store.saveCollection(title, description, ids)
    // After the save, the selection is cleared and both the create mode and the dialog are closed,
    // so the next save starts from an empty set.
    selectedIds.value = emptySet()
    creatingCollection.value = false
    showCollectionDialog.value = false
    // Each store write in this file is followed by a bump of collectionsRevision, which marks that
    // stored collections changed.
    collectionsRevision.intValue += 1
}

@Composable
private fun CloseEditorButton(showCollectionDialog: MutableState<Boolean>) {
    OutlinedButton(
        onClick = remember { { showCollectionDialog.value = false } },
        colors = seasideTextButtonColors(),
    ) {
        Text("閉じる")
    }
}

// Toggles the collections view and scrolls the list back to the top.
private fun collectionsToggle(
    coroutineScope: CoroutineScope,
    showCollections: MutableState<Boolean>,
    listState: LazyListState,
): (Boolean) -> Unit = { expanded ->
    showCollections.value = expanded
    coroutineScope.launch { listState.scrollToItem(0) }
}

/**
 * Adds the list items for the selected course group: either the detail of one collection, or the
 * course detail, lesson suggestions, note list and recent reviews, in that order.
 */
private fun LazyListScope.buildCollectionItems(
    group: StudyNoteCourseGroup?,
    selectedCollection: StudyNoteCollection?,
    ungroupedNotes: List<StudyNote>,
    legacyGroups: List<StudyNoteLessonGroup>,
    selectedGroupId: MutableState<String?>,
    selectedCollectionId: MutableState<String?>,
    openCollections: (Boolean) -> Unit,
    store: StudyNoteStore,
    allNotes: List<StudyNote>,
    creatingCollection: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
    showReviewed: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    refreshErrorMessage: MutableState<Boolean>,
    onRefresh: () -> Unit,
    courseVisibility: CourseVisibilityController,
    editingCourses: MutableState<Boolean>,
    hiddenCourseIds: MutableState<Set<String>>,
    showHiddenCourses: MutableState<Boolean>,
    listState: LazyListState,
    noteListNew: MutableState<Boolean>,
    noteListDue: MutableState<Boolean>,
    timelineJustifyRight: MutableState<Boolean>,
    explanationsCollapsed: MutableState<Boolean>,
    reviewedTopCollapsed: MutableState<Boolean>,
    reviewedTrailingCollapsed: MutableState<Boolean>,
    noteListTopCollapsed: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    appContext: Context,
    notifyHubFocus: MutableState<Boolean>,
) {
    // The local copy lets the null check smart-cast the parameter.
    val collection = selectedCollection
    // With no course group selected, this scope gets no items at all.
    if (group != null) {
        // A selected collection replaces the whole course view with a single detail item.
        if (collection != null) {
            collectionDetailItem(
                collection = collection,
                selectedGroupId = selectedGroupId,
                selectedCollectionId = selectedCollectionId,
                openCollections = openCollections,
                store = store,
                allNotes = allNotes,
                creatingCollection = creatingCollection,
                collectionsRevision = collectionsRevision,
            )
        } else {
            item {
                CourseGroupDetail(
                    group = group,
                    showReviewed = showReviewed,
                    isRefreshing = isRefreshing,
                    refreshErrorMessage = refreshErrorMessage,
                    onRefresh = onRefresh,
                    courseVisibility = courseVisibility,
                    editingCourses = editingCourses,
                    hiddenCourseIds = hiddenCourseIds,
                )
            }
            // The lesson card appears for title-based suggestions or for lessons that bundle several notes.
            if (ungroupedNotes.isNotEmpty() || legacyGroups.any { it.collection != null || it.notes.size > 1 }) {
                item {
                    SectionCard(
                        title = "授業回",
                        description = if (ungroupedNotes.isNotEmpty()) {
                            "タイトルからまとめ候補を見つけました。"
                        } else {
                            "同じ回のノートを一つに束ねて見られます。"
                        },
                    ) {
                        CollectionSuggestions(
                            groups = legacyGroups,
                            ungroupedNotes = ungroupedNotes,
                            showHiddenCourses = showHiddenCourses,
                            selectedCollectionId = selectedCollectionId,
                            listState = listState,
                            selectedGroupId = selectedGroupId,
                            openCollections = openCollections,
                            store = store,
                            group = group,
                            collectionsRevision = collectionsRevision,
                        )
                    }
                }
            }
            item {
                NotesListSection(
                    group = group,
                    isRefreshing = isRefreshing,
                    refreshErrorMessage = refreshErrorMessage,
                    legacyGroups = legacyGroups,
                    noteListNew = noteListNew,
                    selectedCollectionId = selectedCollectionId,
                    listState = listState,
                    selectedGroupId = selectedGroupId,
                    openCollections = openCollections,
                    noteListDue = noteListDue,
                    timelineJustifyRight = timelineJustifyRight,
                )
            }
            item {
                RecentReviewListSection(
                    explanationsCollapsed = explanationsCollapsed,
                    reviewedTopCollapsed = reviewedTopCollapsed,
                    group = group,
                    allNotes = allNotes,
                    reviewedTrailingCollapsed = reviewedTrailingCollapsed,
                    noteListTopCollapsed = noteListTopCollapsed,
                    coroutineScope = coroutineScope,
                    appContext = appContext,
                    notifyHubFocus = notifyHubFocus,
                )
            }
        }
    }
}

/**
 * Adds one item that shows a collection's notes and sends each edit to the store.
 */
private fun LazyListScope.collectionDetailItem(
    collection: StudyNoteCollection,
    selectedGroupId: MutableState<String?>,
    selectedCollectionId: MutableState<String?>,
    openCollections: (Boolean) -> Unit,
    store: StudyNoteStore,
    allNotes: List<StudyNote>,
    creatingCollection: MutableState<Boolean>,
    collectionsRevision: MutableIntState,
) {
    item {
        // Notes keep the collection's id order. Ids with no matching note in allNotes are skipped,
        // so the list can be shorter than noteIds.
        val collectionNotes = collection.noteIds.mapNotNull { noteId -> allNotes.firstOrNull { it.id == noteId } }
        StudyNoteCollectionDetail(
            collection = collection,
            notes = collectionNotes,
            onClose = remember(selectedGroupId, selectedCollectionId) {
                { closeCollection(selectedGroupId, selectedCollectionId, creatingCollection) }
            },
            onEdit = openCollections,
            onMove = remember(collection, store) {
                { fromIndex: Int, toIndex: Int ->
                    val reorderedIds = collection.noteIds.toMutableList().apply {
                        // The target index counts positions after the removal. Example: [a, b, c,
                        // d] with from 0 and to 2 gives [b, c, a, d]. An index outside the list
                        // throws IndexOutOfBoundsException.
                        add(toIndex, removeAt(fromIndex))
                    }
                    // The new order is built from the noteIds of the collection captured in this
                    // remembered lambda, and the lambda is rebuilt when the collection object
                    // changes.
                    store.updateCollectionOrder(collection.id, reorderedIds)
                    collectionsRevision.intValue += 1
                }
            },
            onSaveTitle = remember(store, collection) {
                { base: String, title: String ->
                    store.saveCollectionText(collection.id, CollectionTextField.TITLE, base, title).also { result ->
                        if (result is CollectionTextSaveResult.Saved) collectionsRevision.intValue += 1
                    }
                }
            },
            onSaveMemo = remember(store, collection) {
                { base: String, memo: String ->
                    store.saveCollectionText(collection.id, CollectionTextField.MEMO, base, memo).also { result ->
                        if (result is CollectionTextSaveResult.Saved) collectionsRevision.intValue += 1
                    }
                }
            },
            onSetReviewed = remember(store, collection) {
                { reviewed: Boolean ->
                    store.updateCollectionReviewed(collection.id, reviewed)
                    collectionsRevision.intValue += 1
                }
            },
            onSetNoteReviewed = remember(store) {
                { noteId: String, reviewed: Boolean ->
                    store.updateReviewed(noteId, reviewed)
                    collectionsRevision.intValue += 1
                }
            },
            onRenameTags = remember(store, collection) {
                { tagText: String ->
                    store.replaceCollectionTags(collection.id, tagText)
                    collectionsRevision.intValue += 1
                }
            },
            onDelete = remember(store, collection, selectedGroupId, selectedCollectionId) {
                {
                    // The collection is deleted before the selection is closed, and the revision
                    // is bumped last, after the store and the selection both agree.
                    store.deleteCollection(collection.id)
                    closeCollection(selectedGroupId, selectedCollectionId, creatingCollection)
                    collectionsRevision.intValue += 1
                }
            },
        )
    }
}
