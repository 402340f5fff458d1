/*
 * Draws the quiz helper screen from the state flow of QuizHelperViewModel and passes the question
 * text, note selections and three actions (evidence, ask, generate) back to the model. The list
 * shows an input card, a reference heading that opens and closes the note switches, a status card,
 * and then one card per result with a copy button. Each action goes through runAction, which hides
 * the keyboard, clears focus and collapses the reference list before calling model.request. Both
 * the back handler and the top bar button close through requestClose, which asks for confirmation
 * when work is running or a question has been typed. Only the dialog flag and the list flag are
 * local to the screen; everything else comes from the model.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.PelbeNixCard
import com.example.wakayamaportal.ui.theme.PelbeNixSwitch
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop

/**
 * 小テスト補助画面の文言。
 */

val quizHelperTitle: @Composable () -> Unit = { Text("小テスト補助") }
val backButtonLabel: @Composable RowScope.() -> Unit = { Text("戻る") }
val questionSectionTitle: @Composable () -> Unit = { Text("問題文・質問") }
val findEvidenceButtonLabel: @Composable RowScope.() -> Unit = { Text("選んだノートから根拠を探す") }
val askAiButtonLabel: @Composable RowScope.() -> Unit = { Text("AIに質問する") }
val createQuizButtonLabel: @Composable RowScope.() -> Unit = { Text("選んだノートから小テストを作る") }
val copyButtonLabel: @Composable RowScope.() -> Unit = { Text("コピー") }

val closeQuizConfirmText: @Composable () -> Unit =
    { Text("小テスト補助を閉じますか？") }
val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
val returnToScreenButtonLabel: @Composable RowScope.() -> Unit = { Text("画面に戻る") }

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizHelperScreen(model: QuizHelperViewModel, onClose: () -> Unit) {
    // collectAsState makes the screen recompose each time the model emits a new state.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    var closeDialog by rememberSaveable { mutableStateOf(false) }
    // True shows the reference note switches; it starts open and is saveable, so it keeps its
    // value across configuration changes.
    var immersiveInput by rememberSaveable { mutableStateOf(true) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // This local helper is shared by the three action buttons, so every action hides the keyboard
    // and drops focus from the question field in the same way.
    fun runAction(action: QuizAction) {
        keyboard?.hide()
        focus.clearFocus()
        // Collapse the reference list while the action runs.
        immersiveInput = false
        model.request(action)
    }
    // For example, a question of only spaces with busy false closes at once, while any non-blank
    // question or a running request opens the dialog instead.
    val requestClose = {
        if (state.busy || state.question.isNotBlank()) {
            closeDialog = true
        } else {
            onClose()
        }
    }
    // The system back gesture goes through the same check as the close button, so it cannot skip
    // the confirmation.
    BackHandler { requestClose() }
    Scaffold(
        modifier = Modifier.fillMaxSize().pelbeNixBackdrop(),
        topBar = {
            TopAppBar(
                title = { Text("クイズアシスタント", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    OutlinedButton(requestClose) {
                        Text("閉じる")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)),
            )
        },
        containerColor = Color.Transparent,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).consumeWindowInsets(innerPadding).imePadding(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The fixed string keys let LazyColumn keep each card's identity across
            // recompositions.
            item("input") {
                PelbeNixCard {
                    Text(
                        if (state.course.isBlank()) "科目未選択" else state.course,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "ノートの根拠を探す・問題を作る操作を選べます。AIの回答は参照内容と照合してください。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The field is disabled while busy, so the question cannot be edited during a
                    // request.
                    OutlinedTextField(
                        value = state.question,
                        onValueChange = model::question,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        label = { Text("例：クライアント・サーバの動作を説明せよ") },
                        maxLines = 10,
                        minLines = 4,
                        shape = MaterialTheme.shapes.medium,
                    )
                    // All three action buttons need loaded and not busy, so the screen never
                    // offers a second request while one is running.
                    Button(
                        onClick = { runAction(QuizAction.EVIDENCE) },
                        enabled = state.loaded && !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Text("根拠候補を探す")
                    }
                    OutlinedButton(
                        onClick = { runAction(QuizAction.ASK) },
                        enabled = state.loaded && !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Text("根拠ノートを選んで回答")
                    }
                    OutlinedButton(
                        onClick = { runAction(QuizAction.GENERATE) },
                        enabled = state.loaded && !state.busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Text("問題を作る")
                    }
                }
            }
            item("references-heading") {
                PelbeNixCard {
                    OutlinedButton(onClick = { immersiveInput = !immersiveInput }) {
                        // For example, 2 selected out of 5 references with the list open reads
                        // "参照ノート 2/5件 · 閉じる".
                        Text("参照ノート ${state.selectedIds.size}/${state.references.size}件 · ${if (immersiveInput) "閉じる" else "開く"}")
                    }
                    if (state.references.isEmpty()) Text("参照できるノートはありません。", style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (immersiveInput) {
                // The "reference:" prefix keeps these keys apart from the fixed item keys and the
                // "result:" keys, and reference ids must be unique because LazyColumn rejects
                // duplicate keys.
                items(state.references, key = { "reference:${it.id}" }) { reference ->
                    PelbeNixCard {
                        PelbeNixSwitch(
                            checked = reference.id in state.selectedIds,
                            onCheckedChange = { model.select(reference.id, it) },
                            enabled = !state.busy || reference.id in state.selectedIds,
                            label = { Text(reference.title, style = MaterialTheme.typography.bodyLarge) },
                            supportingText = { Text("${formatTime(reference.createdAt)} · ${reference.description}", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        )
                    }
                }
            }
            item("status") {
                PelbeNixCard {
                    // The progress bar appears only while busy, but the status text is always
                    // shown.
                    if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(state.status, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Results are keyed by position, not content, and withIndex counts from 0, so the
            // first card is labelled 結果 1.
            items(state.candidates.withIndex().toList(), key = { "result:${it.index}" }) { (index, candidate) ->
                PelbeNixCard {
                    Text("結果 ${index + 1}", style = MaterialTheme.typography.titleSmall)
                    SelectionContainer { Text(candidate.text) }
                    // The citation line appears only when the candidate has a non-null citation.
                    candidate.citation?.let {
                        Text("参照したノート: $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The candidate text is put on the system clipboard as plain text under a
                    // fixed label.
                    OutlinedButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("クイズ支援結果", candidate.text))
                    }) {
                        Text("コピー")
                    }
                }
            }
        }
    }
    // The message depends on busy: while busy it warns that a request already sent is not
    // cancelled, otherwise it says the question and results will be discarded. Confirming calls
    // onClose, while dismissing or the wait button only clears the flag.
    if (closeDialog) {
        AlertDialog(
            onDismissRequest = { closeDialog = false },
            title = { Text("クイズ支援を終了しますか？") },
            text = { Text(if (state.busy) "処理中です。閉じても送信済みのAI要求は取り消されません。結果を確認するにはこの画面でお待ちください。" else "この画面の問題文と回答結果を閉じます。必要な内容はコピーして保管してください。") },
            confirmButton = { OutlinedButton(onClose) { Text("終了") } },
            dismissButton = { OutlinedButton({ closeDialog = false }) { Text("お待ちください") } },
        )
    }
}
