package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingLevelSelector
import com.example.wakayamaportal.hub.PremiumCapabilitySnapshot
import com.example.wakayamaportal.ui.theme.TextButton

// This excerpt holds part of the study note detail screen: the title, clear and
// cancel buttons, the course list, the thinking-level section and the generate button.
@Composable
private fun TitleButton(model: StudyNotesViewModel, note: StudyNote, title: MutableState<String>, dialog: MutableState<String?>) =
    TextButton({ model.title(note, title.value); dialog.value = null }, label = { Text("変更") })

/**
 * Only nulls the state that drives the dialog; nothing is applied to the note.
 */
@Composable
private fun ClearButton(text: MutableState<String?>) = TextButton({ text.value = null }, label = { Text("解除") })

@Composable
private fun CourseList(state: StudyNotesUiState, model: StudyNotesViewModel, note: StudyNote, dialog: MutableState<String?>) {
    // Long course lists stay within a 360dp scrollable viewport instead of growing without bound.
    Column(
        Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no courses only this message shows, and forEach draws nothing.
        if (state.courses.isEmpty()) Text("選択できる科目はありません。")
        // A tap applies the course and nulls dialog, so the picker closes in the same tap.
        state.courses.forEach { course ->
            TextButton({ model.course(note, course); dialog.value = null }, Modifier.fillMaxWidth(), label = { Text(course) })
        }
    }
}

@Composable
private fun CancelButton(text: MutableState<String?>) =
    TextButton({ text.value = null }, label = { Text("取消") })

@Composable
private fun ThinkingSection(snapshot: PremiumCapabilitySnapshot, level: MutableState<AiThinkingLevel>) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("このノートの要約をAIへ送信して作成します。完成後は内容を確認してから利用してください。")
    // The same snapshot.active later goes to clampForPlan in GenerateButton, so the selector and
    // the request both read one plan state.
    AiThinkingLevelSelector(level.value, snapshot.active, setLevel = { level.value = it }, modelLabel = snapshot.modelLabel)
}

/**
 * Nulls text first to close the dialog, then requests the report. The level is clamped against
 * snapshot.active before its apiValue is sent, so the request can carry a different level than
 * level.value holds.
 */
@Composable
private fun GenerateButton(text: MutableState<String?>, model: StudyNotesViewModel, note: StudyNote, snapshot: PremiumCapabilitySnapshot, level: MutableState<AiThinkingLevel>) =
    TextButton({ text.value = null; model.generateReport(note, level.value.clampForPlan(snapshot.active).apiValue) }, label = { Text("作成") })
