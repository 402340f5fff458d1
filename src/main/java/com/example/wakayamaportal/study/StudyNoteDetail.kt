package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Surface

// StudyNoteDetail screen: it keeps its remembered state, builds the summary lists, shows the
// surface, and opens the course, delete, report, send and title dialogs.
@Composable
fun StudyNoteDetail(
    note: StudyNote,
    state: StudyNotesUiState,
    model: StudyNotesViewModel,
    copy: (String, String) -> Unit,
) {
    // `mutableStateOf`: Compose が追跡する可変状態を作る。
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain `remember`, so unlike `dialog` and `title` the open search is lost when the activity
    // is recreated.
    var searchOpen by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // Seeded from the note only on first composition. The same value feeds the list and
    // `renameLesson`.
    var title by rememberSaveable { mutableStateOf(note.lessonTitle) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Parsed once per `detailedSummaryJson` and shared by three sections.
    val detailedSummaryItems = remember(note.detailedSummaryJson) {
        jsonItems(note.detailedSummaryJson)
    }
    // `remember`: 再コンポーズ後も同じインスタンスを維持する。
    val summarySections = remember(note) {
        // Themes, teacher points and the detailed summary all come from the one parsed
        // detailed-summary list, split by label. When no item carries the "詳細要約" label, the
        // section falls back to the items without any label. Sections that end up empty are
        // dropped, so the number of rows depends on the note.
        val themes = prefixedItems(detailedSummaryItems, "今回の中心テーマ")
        val detailedSummary = prefixedItems(detailedSummaryItems, "詳細要約")
        listOf(
            "今回の中心テーマ" to themes,
            "詳細要約" to detailedSummary.ifEmpty { detailItemsWithoutPrefixes(detailedSummaryItems) },
            "セクション別要約" to jsonItems(note.sectionsJson, "title", "summary"),
            "重要語句" to jsonItems(note.keyTermsJson, "term", "meaning"),
            "先生が強調していたポイント" to prefixedItems(detailedSummaryItems, "先生が強調していたポイント"),
            "復習チェック" to jsonItems(note.reviewChecklistJson),
            "レポートに使える視点" to jsonItems(note.reportPointsJson, "point", "how_to_use"),
            "不明点・確認ポイント" to jsonItems(note.unclearPointsJson),
        ).filter { it.second.isNotEmpty() }
    }
    // Rows of the detail list: the summary sections plus three more.
    val itemCount = summarySections.size + 3
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        StudyNoteDetailList(listState, note, copy, state, model, title, scope, itemCount, summarySections, searchOpen, { searchOpen = it }, searchFocus) { dialog = it }
    }
    // The list sets these keys. Null or any other value shows no dialog.
    when (dialog) {
        "title" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("学習ノートの名前を変更") },
            text = {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { model.renameLesson(note, title); dialog = null }) { Text("変更") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("キャンセル") } },
        )
        "send" -> ManualNoteSendConfirmation(note.lessonTitle, !state.busy && state.draft?.dirty != true, {dialog = null}) {model.sendToSession(note); dialog = null}
        "delete" -> AlertDialog(onDismissRequest = {dialog = null}, title = { Text("学習ノートを削除") }, text = { Text("「${note.lessonTitle}」を削除しますか? この操作は取り消せません。") }, confirmButton = { TextButton(onClick = {dialog = null; model.deleteLesson(note)}) { Text("削除") } }, dismissButton = { TextButton(onClick = {dialog = null}) { Text("キャンセル") } })
        "course" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("講義を削除") },
            text = {
                Column {
                    Text("この講義に属するノート、修正履歴、タグをまとめて削除します。この操作は取り消せません。")
                    // The delete action sits in the text slot and the confirm slot only cancels.
                    // The dialog closes before deletion starts, and failures are reported through
                    // `state.showError`.
                    TextButton(
                        onClick = {
                            dialog = null
                            model.deleteCourseLessons(note.courseId) { message -> state.showError(message) }
                        },
                    ) { Text("削除") }
                }
            },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text("キャンセル") } },
        )
        "report" -> {
            val context = androidx.compose.ui.platform.LocalContext.current
            val capability = com.example.wakayamaportal.ai.rememberPremiumCapability()
            // The first load may run before the capability has loaded, so the effect below loads
            // the level again once `capability.loaded` is true or `active` changes.
            val thinkingLevel = remember { mutableStateOf(AiThinkingSettings.load(context, capability.active)) }
            // `LaunchedEffect`: キーが変わった時だけ suspend 処理を開始し、離脱時にキャンセルする。
            LaunchedEffect(capability.loaded, capability.active) { if (capability.loaded) thinkingLevel.value = AiThinkingSettings.load(context, capability.active) }
            // Create is enabled only while the capability is active. A null `capability.config`
            // passes null to `generateStudyReport`. Otherwise the config always gets `usePro =
            // true` and the chosen thinking level.
            AlertDialog(
                onDismissRequest = { dialog = null },
                title = { Text("学習レポートを作成") },
                text = {
                    StudyReportSetupContent(
                        capability,
                        thinkingLevel.value,
                    ) { thinkingLevel.value = it }
                },
                confirmButton = {
                    TextButton(
                        enabled = capability.active,
                        onClick = {
                            dialog = null
                            val config = capability.config?.copy(
                                thinking = com.example.wakayamaportal.ai.AiThinkingConfig.from(thinkingLevel.value),
                                usePro = true,
                            )
                            model.generateStudyReport(note, config)
                        },
                    ) { Text("作成") }
                },
                dismissButton = { TextButton(onClick = { dialog = null }) { Text("キャンセル") } },
            )
        }
    }
}
