package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.TextButton

/**
 * Keeps the button at least 48 dp tall, the common minimum touch size.
 */
private val StudyNoteDetailTouchTarget = 48.dp

@Composable
private fun NoteTextSection(
    title: String,
    text: String,
    copy: (String, String) -> Unit,
    collapsedLines: Int = 4,
) {
    // Saved so the full-screen view survives recreation, and keyed on title and text so another
    // note opens collapsed.
    val fullscreen = rememberSaveable(title, text) { mutableStateOf(false) }
    // Not saved across recreation, because the next text layout sets it again; keyed on text so a
    // new note starts unclipped until measured.
    val overflowing = remember(text) { mutableStateOf(false) }
    NoteCard {
        StudyNoteSectionHeading(title, { copy(title, text) })
        SelectionContainer {
            // hasVisualOverflow is true only when the text needs more than collapsedLines lines.
            Text(
                text = text,
                maxLines = collapsedLines,
                overflow = TextOverflow.Ellipsis,
                fontSize = FontSize15,
                color = TextPrimary,
                onTextLayout = { result -> overflowing.value = result.hasVisualOverflow },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Offer the full-screen view only when the text was actually clipped.
        if (overflowing.value) {
            TextButton(
                onClick = { fullscreen.value = true },
                modifier = Modifier.heightIn(min = StudyNoteDetailTouchTarget),
            ) { Text("全画面で読む") }
        }
    }
    if (fullscreen.value) {
        StudyNoteFullText(
            title,
            text,
            { fullscreen.value = false },
            { copy(title, text) },
        )
    }
}

@Composable
fun NoteCard(content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
    }
}
