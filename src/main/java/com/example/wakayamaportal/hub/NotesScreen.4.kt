package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.wakayamaportal.study.StudyNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes the id if present and adds it otherwise. A Set cannot hold an id twice, so toggling
 * twice restores the original selection.
 */
private fun toggleNoteSelected(note: StudyNote, selectedState: MutableState<Set<String>>) {
    setSelectedNoteIds(selectedState, if (selectedNoteIds(selectedState,).contains(note.id,)) {
        selectedNoteIds(selectedState,) - note.id
    } else {
        selectedNoteIds(selectedState,) + note.id
    },)
}

private fun invokeNoteCallback(onToggleNoteSelected: (String) -> Unit, note: StudyNote) {
    onToggleNoteSelected(note.id,)
}

@Composable
private fun LazyItemScope.NotesSupportItem(
    supportExpanded: MutableState<Boolean>,
    questionText: MutableState<String>,
    selectedCourseGroup: StudyNoteCourseGroup,
    notes: List<StudyNote>,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    // The subtitle follows the expanded flag, so the prompt changes when the card opens.
    val subtitle = if (isSupportExpanded(supportExpanded,)) {
        "問題文を貼ると、この科目のノートからAIが根拠を最大3つに整理します。"
    } else {
        "必要な時だけ開いて、科目内ノートから根拠を探せます。"
    }
    StudyQuestionSupportCard(
        titleLabel = "小テスト補助",
        collapseSubtitle = subtitle,
        expanded = isSupportExpanded(supportExpanded),
        onToggleExpanded = {
            setSupportExpanded(supportExpanded, !isSupportExpanded(supportExpanded,),)
        },
        questionText = questionText(questionText,),
        answerCandidates = answerCandidates(answerCandidates,),
        isBusy = isSupportBusy(isSupportBusy,),
        supportAnswer = supportAnswer(supportAnswer,),
        onQuestionTextChange = { setQuestionText(questionText, it,) },
        onSubmitForCollection = remember(
            selectedCourseGroup,
            notes,
            isSupportBusy,
            supportAnswer,
            scope,
            context,
            questionText,
            answerCandidates,
        ) {
            {
                // The remember keys include the selected group and the note list, so the cached
                // lambda is rebuilt when either changes rather than submitting notes from a group
                // that is no longer selected.
                submitCollectionNotes(
                    collection = selectedCourseGroup,
                    scope = scope,
                    notes = notes,
                    isSupportBusy = isSupportBusy,
                    supportAnswer = supportAnswer,
                    context = context,
                    questionText = questionText,
                    answerCandidates = answerCandidates,
                )
            }
        },
        onSubmitForAll = remember(
            isSupportBusy, supportAnswer, scope, context, questionText, answerCandidates
        ) {
            {
                // This path does not use the course group or the note list, so neither is a
                // remember key here.
                submitSupportRequestForAll(scope,
                    isSupportBusy,
                    supportAnswer,
                    context,
                    questionText,
                    answerCandidates,)
            }
        },
    )
}

/**
 * Collection ids with no match in notes are dropped. distinctBy keeps the first occurrence, so a
 * course note wins over the same id reached through a collection.
 */
private fun submitCollectionNotes(
    collection: StudyNoteCourseGroup,
    scope: CoroutineScope,
    notes: List<StudyNote>,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    context: Context,
    questionText: MutableState<String>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    // The course's own notes plus the notes its collections refer to, each id only once.
    val notesInCollection = (collection.notes + collection.collections.flatMap { subCollection ->
        subCollection.noteIds.mapNotNull { noteId ->
            notes.firstOrNull { candidate -> candidate.id == noteId }
        }
    }).distinctBy { it.id }
    // Busy is set and the old answer cleared before the coroutine starts, so the card shows the
    // busy state right away and no stale answer appears while the request runs.
    setSupportBusy(isSupportBusy, true)
    setSupportAnswer(supportAnswer, null)
    scope.launch {
        // The request runs in the caller's scope and is cancelled with it.
        sendSupportRequest(context,
            notesInCollection,
            questionText,
            isSupportBusy,
            answerCandidates,
            supportAnswer,)
    }
}

private fun submitSupportRequestForAll(
    scope: CoroutineScope,
    isSupportBusy: MutableState<Boolean>,
    supportAnswer: MutableState<String?>,
    context: Context,
    questionText: MutableState<String>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
) {
    // Same order as the course submit: mark busy and clear the answer before launching.
    setSupportBusy(isSupportBusy, true)
    setSupportAnswer(supportAnswer, null)
    scope.launch {
        sendSupportRequestForAll(context,
            questionText,
            isSupportBusy,
            answerCandidates,
            supportAnswer,)
    }
}

fun setIntState(
    state: MutableIntState,
    value: Int,
) {
    // intValue writes the Int without boxing, unlike a MutableState<Int>.
    state.intValue = value
}

private fun setSearchText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setFilter(
    state: MutableState<StudyNoteFilter>,
    value: StudyNoteFilter,
) {
    state.value = value
}

private fun setKeyword(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSortKey(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSelectedNoteIds(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}

private fun setQuestionText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setAnswerCandidates(
    state: MutableState<List<StudyAnswerCandidate>>,
    value: List<StudyAnswerCandidate>,
) {
    state.value = value
}

fun setSupportAnswer(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

/**
 * These four setters each replace the whole pair rather than one of its ends.
 */
private fun setRangeFirst(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeSecond(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeThird(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setRangeFourth(
    state: MutableState<Pair<Int, Int>>,
    value: Pair<Int, Int>,
) {
    state.value = value
}

private fun setCourseCode(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setNoteCounts(
    state: MutableState<List<Pair<String, Long>>>,
    value: List<Pair<String, Long>>,
) {
    state.value = value
}

private fun currentSearch(searchState: State<String>): String = searchState.value
