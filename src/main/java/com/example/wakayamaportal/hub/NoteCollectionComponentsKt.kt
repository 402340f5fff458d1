package com.example.wakayamaportal.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.wakayamaportal.ai.AiThinkingLevel

// Action button used by the note collection screens; the one-character mark picks the icon.
@Composable
private fun StudyNoteCollectionActionButton(
    label: String,
    mark: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Only the "保" mark can show as selected.
    AppAction(label, onClick, modifier, when (mark) {
        "開" -> UiSymbol.Book; "保" -> UiSymbol.Check; "名" -> UiSymbol.Edit; "材" -> UiSymbol.Edit; "未" -> UiSymbol.Check; "済" -> UiSymbol.Check; "閉" -> UiSymbol.Close; else -> null
    }, selected && mark == "保")
}

/**
 * Reading value inside a composition subscribes that composition to later writes of this state.
 */
private fun StudyNoteCollectionReportMaterialPackPanelLambda1(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value schedules recomposition of every reader of this state.
 */
private fun StudyNoteCollectionReportMaterialPackPanelLambda2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun StudyNoteCollectionReportMaterialPackPanelLambda31(state: MutableState<AiThinkingLevel>): AiThinkingLevel = state.value

private fun StudyNoteCollectionReportMaterialPackPanelLambda32(state: MutableState<AiThinkingLevel>, value: AiThinkingLevel) {
    state.value = value
}

/**
 * Each StudyNoteCollectionDetail setter stores the text as given, with no trimming or checks, so
 * an empty string is kept.
 */
private fun StudyNoteCollectionDetailLambda2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The list is stored as one assignment. Changing its contents in place would not be seen by the
 * state, so callers must pass a new list to trigger recomposition.
 */
private fun StudyNoteCollectionDetailLambda8(state: MutableState<List<StudyAnswerCandidate>>, value: List<StudyAnswerCandidate>) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda44(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda47(state: MutableState<String>, value: String) {
    state.value = value
}
