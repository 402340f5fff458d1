package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wakayamaportal.hub.AppAction
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixDialogSystemBars
import com.example.wakayamaportal.ui.theme.pelbeNixShape

// Full-screen dialog showing the whole note text with close and copy actions.
@Composable
fun StudyNoteFullText(
    title: String,
    text: String,
    onClose: () -> Unit,
    onCopy: () -> Unit,
) {
    // Turning off the platform default width lets fillMaxWidth below span the whole window instead
    // of the narrower dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        PelbeNixDialogSystemBars()
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .safeDrawingPadding()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            shape = pelbeNixShape(16),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight lets the title take the remaining width, so a long title wraps rather
                    // than pushing the close button off the row.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A 48dp minimum keeps the close button a comfortable touch target.
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("閉じる") }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                // Weight gives the body whatever height the header and copy action leave, so both
                // stay on screen while only the text scrolls. Padding comes after verticalScroll,
                // so it scrolls with the text.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("study-fulltext-body")
                        .padding(vertical = 16.dp),
                ) {
                    // Lets the reader select and copy part of the note, alongside the whole-text
                    // copy action.
                    SelectionContainer {
                        StudyNoteReadingText(text)
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                AppAction(
                    label = "全文をコピー",
                    onClick = onCopy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    showIcon = true,
                )
            }
        }
    }
}
