package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ai.AiThinkingLevel

// Collapsed lists show only the first three items. With showReading, an item containing a line
// break is drawn as a medium-weight heading (first line) followed by the rest as reading text;
// every other item is drawn as a bulleted row.
@Composable
private fun NoteListItems(items: List<String>, expanded: MutableState<Boolean>, showReading: Boolean) {
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
        // take(3) returns the whole list when it has three or fewer items.
        val visible = if (expanded.value) items else items.take(3)
        for (item in visible) {
            if (showReading && item.contains('\n')) {
                androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                    // Only the first line break splits the item. Any later breaks stay in the
                    // reading text below.
                    Text(item.substringBefore('\n'), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    StudyNoteReadingText(item.substringAfter('\n'))
                }
            } else {
                // The bullet and the text both align by baseline, so the bullet sits level with
                // the first line of wrapped text; weight(1f) gives the text the rest of the row
                // width.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "•",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.alignByBaseline()
                    )
                    StudyNoteReadingText(item, modifier = Modifier.weight(1f).alignByBaseline())
                }
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NoteListToggleLabel(items: List<String>, expanded: MutableState<Boolean>) {
    // The count is the full list size, not how many items are visible.
    Text(if (expanded.value) "閉じる" else "すべて開く（${items.size}件）")
}

private fun setFirstTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setSecondTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setThinkingLevelState(state: MutableState<AiThinkingLevel>, value: AiThinkingLevel) { state.value = value }
