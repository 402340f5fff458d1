package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun studyNoteDetailFirstText(state: MutableState<String>): String = state.value

private fun studyNoteDetailFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes every composable that read this state recompose.
 */
private fun setStudyNoteDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun studyNoteDetailSecondText(state: MutableState<String>): String = state.value

// Scrollable body of the study note detail screen; the items themselves are emitted by studyNoteDetailItems.
@Composable
internal fun StudyNoteDetailList(
    listState: LazyListState,
    note: StudyNote,
    function: Function2<*, *, *>,
    uiState: StudyNotesUiState,
    textState: MutableState<*>,
    model: StudyNotesViewModel,
    flagState: MutableState<*>,
    scope: CoroutineScope,
    index: Int,
    list: List<*>,
    fieldState: MutableState<*>,
    requester: FocusRequester
) {
    // Content padding sits inside the scrollable area.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Arguments follow studyNoteDetailItems' own parameter order, not this function's, and the
        // LazyListScope receiver goes last, so reordering either side breaks the call.
        studyNoteDetailItems(
            list, note, uiState, scope, listState, index, fieldState, function,
            textState, model, flagState, requester, this
        )
    }
}
