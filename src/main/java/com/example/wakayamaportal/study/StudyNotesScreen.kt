/*
 * Shows the study notes screen from the view model's state flow: a top bar, a body that switches
 * between a loading message, a note's detail, a fallback for a missing note and a list, plus
 * dialogs for an unsaved draft and for a save conflict. StudyNotesScreen collects the state,
 * builds the back logic and a clipboard helper, and passes them to StudyNotesBody and
 * ConflictContent. Back presses do nothing while busy, and a dirty draft must be resolved in a
 * dialog first. Snackbar messages are cleared on the model after they have been shown.
 */
package com.example.wakayamaportal.study

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.example.wakayamaportal.ui.theme.LocalPelbeNixTheme
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape

@Composable
fun StudyNotesScreen(
    model: StudyNotesViewModel,
    onClose: () -> Unit,
) {
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    // Copies non-blank text to the clipboard and confirms with a toast
    val copyToClipboard: (String, String) -> Unit = remember(context) {
        { label, value ->
            if (value.isNotBlank()) {
                // Blank or whitespace-only values return early, so no clip is set and no toast
                // appears.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
                Toast.makeText(context, "コピーしました", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // rememberSaveable keeps the unsaved-changes dialog open across configuration changes.
    var dialogShown by rememberSaveable { mutableStateOf(false) }
    // Only the top level, where both noteId and course are null, leaves the screen through
    // onClose. From a note or a course, model.back() moves up one level instead.
    val onBack = { if (uiState.noteId == null && uiState.course == null) onClose() else model.back() }
    val onCloseRequest = {
        if (!uiState.busy) {
            // A null draft counts as clean, so back proceeds directly. Only a draft whose dirty
            // flag is true opens the dialog.
            if (uiState.draft?.dirty == true) dialogShown = true else onBack()
        }
    }
    // System back goes through the same busy and dirty check as the top bar button.
    BackHandler(onBack = onCloseRequest)
    // Gives each view its own saved state bucket, keyed in StudyNotesBody, so scroll and input
    // state survive moving between views.
    val holder = rememberSaveableStateHolder()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message, so a new message restarts the effect. showSnackbar suspends until the
    // snackbar goes away, and only then is the message cleared on the model.
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            snackbarHostState.showSnackbar(it)
            model.clearMessage()
        }
    }
    Scaffold(
        modifier = Modifier.pelbeNixBackdrop(LocalPelbeNixTheme.current),
        topBar = { StudyNotesTopBar(uiState.busy, uiState.noteId, uiState.course, onCloseRequest) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
    ) { padding ->
        StudyNotesBody(uiState, holder, model, copyToClipboard, padding)
    }
    // Save hands onBack to saveMemo, so leaving the view after the save is up to the model. Cancel
    // only closes the dialog.
    if (dialogShown) {
        AlertDialog(
            onDismissRequest = { dialogShown = false },
            title = { Text("未保存の変更") },
            text = { Text("学習メモへの下書きが残っています。破棄してよろしいですか。") },
            confirmButton = {
                TextButton(onClick = { dialogShown = false; model.saveMemo(onBack) }) { Text("保存") }
            },
            dismissButton = {
                Column {
                    // Discard calls onBack directly, skipping the dirty check that opened this
                    // dialog, so the draft is left behind unsaved.
                    TextButton(onClick = { dialogShown = false; onBack() }) { Text("破棄") }
                    TextButton(onClick = { dialogShown = false }) { Text("キャンセル") }
                }
            },
        )
    }
    // Shown whenever the state holds a conflicting note. Dismissing and "閉じる" both call
    // dismissConflict, while the confirm button calls useLatestMemo.
    uiState.conflict?.let { note ->
        AlertDialog(
            onDismissRequest = model::dismissConflict,
            title = { Text("保存できませんでした") },
            text = {
                ConflictContent(note, uiState, copyToClipboard)
            },
            confirmButton = { TextButton(onClick = model::useLatestMemo) { Text("同期先を再読込") } },
            dismissButton = { TextButton(onClick = model::dismissConflict) { Text("閉じる") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StudyNotesTopBar(busy: Boolean, noteId: String?, course: String?, onBack: () -> Unit) {
    // With a noteId the title is fixed. Otherwise it shows the course name, or the fixed title
    // again when no course is selected.
    TopAppBar(
        title = { Text(if (noteId != null) "学習ノート" else course ?: "学習ノート", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge) },
        navigationIcon = { TextButton(onClick = onBack, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text("戻る") } },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)),
    )
}

@Composable
private fun StudyNotesBody(
    uiState: StudyNotesUiState,
    holder: androidx.compose.runtime.saveable.SaveableStateHolder,
    model: StudyNotesViewModel,
    copyToClipboard: (String, String) -> Unit,
    padding: PaddingValues,
) {
    // consumeWindowInsets marks the Scaffold padding as already applied, so imePadding adds only
    // the keyboard height beyond it.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One progress bar covers refreshing, busy and generating.
        if (uiState.refreshing || uiState.busy || uiState.generating) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (uiState.generating) Text("レポート素材パックを作成中…", modifier = Modifier.padding(horizontal = 16.dp))
        uiState.error?.let { error ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                shape = pelbeNixShape(12),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column {
                    Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                    Row {
                        // Retry is disabled during a refresh so a second refresh is not started on
                        // top of the first.
                        TextButton(onClick = model::refresh, enabled = !uiState.refreshing) { Text("再試行") }
                        TextButton(onClick = model::clearError) { Text("閉じる") }
                    }
                }
            }
        }
        if (!uiState.loaded) {
            Text("ノートを読み込んでいます。", modifier = Modifier.padding(20.dp))
        } else {
            // noteId takes precedence over course. For example, noteId "42" gives "note:42",
            // course "math" without a noteId gives "course:math", and neither gives "courses".
            val key = uiState.noteId?.let { "note:$it" } ?: uiState.course?.let { "course:$it" } ?: "courses"
            holder.SaveableStateProvider(key) {
                when {
                    // The order matters. A loaded note shows its detail, and a noteId without a
                    // note means the note is missing. Anything else falls through to the list.
                    uiState.note != null -> StudyNoteDetail(uiState.note!!, uiState, model, copyToClipboard)
                    uiState.noteId != null -> Column(
                            modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text("このノートは見つかりません。同期先で削除された可能性があります。")
                            // Only a dirty draft is offered here, so text the user typed stays
                            // recoverable after the note has disappeared.
                            uiState.draft?.takeIf { it.dirty }?.let { draft ->
                                Text("編集中のメモは残っています。コピーして保管できます。", modifier = Modifier.padding(vertical = 12.dp))
                                SelectionContainer { Text(draft.text) }
                                TextButton(onClick = { copyToClipboard("メモの下書き", draft.text) }) { Text("下書きをコピー") }
                            }
                        }

                    else -> StudyNotesList(uiState, model, copyToClipboard)
                }
            }
        }
    }
}

@Composable
private fun ConflictContent(
    note: StudyNote,
    uiState: StudyNotesUiState,
    copyToClipboard: (String, String) -> Unit,
) {
    // The 360dp height cap keeps long memos scrolling inside the dialog instead of stretching it.
    Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text("下書きは上書きせず残しています。必要な内容をコピーしてから、同期先のメモを取り込めます。")
                Text("同期先のメモ", modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleSmall)
                // The placeholder is only for display. The copy button below passes the raw memo,
                // and if it is blank the helper does nothing.
                SelectionContainer { Text(note.userMemo.ifBlank { "（空のメモ）" }) }
                // A null draft becomes an empty string, which the clipboard helper ignores, so
                // nothing is copied and no toast appears.
                TextButton(onClick = { copyToClipboard("端末の下書き", uiState.draft?.text ?: "") }) { Text("端末の下書きをコピー") }
                TextButton(onClick = { copyToClipboard("同期先のメモ", note.userMemo) }) { Text("同期先のメモをコピー") }
            }
}
