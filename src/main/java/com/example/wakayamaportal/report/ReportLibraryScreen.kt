/*
 * Builds the screen for a background and career library stored on the device, and the pre-report
 * question controls. Both composables read state from ReportController. Changes to what the
 * current draft uses go through controller.update, and changes to the whole document go through
 * controller.updateDocument, which reports success as a Boolean. The career edit dialog keeps its
 * working copy in saveable strings, with items held as a JSON array text so it survives
 * recreation. It rejects a save if the career changed since editing began. Actions that send
 * content to AI run only after a confirmation dialog.
 */
package com.example.wakayamaportal.report

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import org.json.JSONArray

/**
 * Shows the library, the per-report selection, a list of saved careers, a box for adding new
 * background text, and a modal editor for one career chosen by id.
 */
@Composable
fun ReportLibraryScreen(controller: ReportController, onBack: () -> Unit) {
    val state by controller.state.collectAsState()
    val doc = state.document
    val sel = doc.draft.backgroundSelection
    // Every field and action button below is gated on this value, so nothing can be changed while
    // the controller is busy, even when the document is writable.
    val writable = state.writable && !state.busy
    // A plain remember is used here, so this confirmation closes on configuration change. The edit
    // fields below use rememberSaveable, so an edit in progress survives.
    var organizeDialog by remember { mutableStateOf(false) }
    var edit by rememberSaveable { mutableStateOf<String?>(null) }
    var editName by rememberSaveable { mutableStateOf("") }
    var editStory by rememberSaveable { mutableStateOf("") }
    var editPeriod by rememberSaveable { mutableStateOf("") }
    // Items are kept as serialized JSON because a list of ReportExperience cannot be held directly
    // in rememberSaveable. "[]" means the career has no items.
    var editExperiencesJson by rememberSaveable { mutableStateOf("[]") }
    var editError by remember { mutableStateOf<String?>(null) }
    // JSON of the career as it was when editing started, used to detect concurrent changes
    var editCareerJson by rememberSaveable { mutableStateOf<String?>(null) }
    // This is parsed again on every recomposition. Each object needs id, kind, title and text, or
    // getString throws.
    val editExperiences = JSONArray(editExperiencesJson).objects().map { ReportExperience(it.getString("id"), it.getString("kind"), it.getString("title"), it.getString("text")) }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().pelbeNixBackdrop()) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onBack) { Text("戻る") }
            Text("背景・経歴ライブラリ", style = MaterialTheme.typography.titleLarge)
            ReportFormBody(Modifier.weight(1f)) {
                Text("今回使う背景を選択", style = MaterialTheme.typography.titleMedium)
                Text("この端末に保存します。今回使う項目だけを選択でき、送信前に確認できます。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                ReportField("基本プロフィール", doc.library.basic, writable, 2) { v -> controller.updateDocument { d -> d.copy(library = d.library.copy(basic = v)) } }
                ReportToggle("今回のレポートに背景を使う", sel.enabled, writable) { v -> controller.update { d -> d.copy(backgroundSelection = d.backgroundSelection.copy(enabled = v)) } }
                ReportToggle("基本プロフィールを含める", sel.basic, writable) { v -> controller.update { d -> d.copy(backgroundSelection = d.backgroundSelection.copy(basic = v)) } }
                // Maps the stored scope codes to labels and back. An unknown stored code is shown
                // as "経歴を選ぶ" (story). On the way back, any label other than the first two becomes
                // "all".
                ReportChoice("経歴の使い方", when (sel.scope) { "pieces" -> "項目を選ぶ"; "all" -> "保管中以外をすべて使う"; else -> "経歴を選ぶ" }, listOf("項目を選ぶ", "経歴を選ぶ", "保管中以外をすべて使う"), writable) { v -> controller.update { d -> d.copy(backgroundSelection = d.backgroundSelection.copy(scope = when (v) { "項目を選ぶ" -> "pieces"; "経歴を選ぶ" -> "story"; else -> "all" })) } }
                Text("保存した経歴・経験", style = MaterialTheme.typography.titleMedium)
                if (doc.library.careers.isEmpty()) Text("まだ経歴がありません。下の入力欄から追加できます。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                doc.library.careers.forEach { career ->
                    Surface(Modifier.fillMaxWidth(), shape = pelbeNixShape(12), color = MaterialTheme.colorScheme.surface) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(career.title + if (career.archived) "（保管中）" else "", style = MaterialTheme.typography.titleMedium)
                        Text(career.period)
                        Text(career.story, maxLines = 6, overflow = TextOverflow.Ellipsis)
                        // Archived careers never get selection toggles. Checking adds this id to
                        // careerIds and unchecking removes it.
                        if (!career.archived && sel.scope == "story") ReportToggle("今回この経歴を使う", sel.careerIds.contains(career.id), writable) { c -> controller.update { d -> d.copy(backgroundSelection = d.backgroundSelection.copy(careerIds = if (c) d.backgroundSelection.careerIds + career.id else d.backgroundSelection.careerIds - career.id)) } }
                        if (!career.archived && sel.scope == "pieces") {
                            if (career.entries.isEmpty()) Text("この経歴は項目がありません。「経歴を選ぶ」で本文を使用できます。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            career.entries.forEach { experience ->
                                val label = experience.kind + "・" + experience.title + ": " + experience.text.take(240) + if (experience.text.length > 240) "…" else ""
                                ReportToggle(label, experience.id in sel.entryIds, writable) { c ->
                                    controller.update { d -> d.copy(backgroundSelection = d.backgroundSelection.copy(entryIds = if (c) d.backgroundSelection.entryIds + experience.id else d.backgroundSelection.entryIds - experience.id)) }
                                }
                            }
                        }
                        // Takes a JSON snapshot of the whole career before copying its fields into
                        // the dialog state. The snapshot is compared again at save time, and any
                        // old error text is cleared.
                        OutlinedButton(onClick = { editCareerJson = career.json().toString(); edit = career.id; editStory = career.story; editName = career.title; editPeriod = career.period; editExperiencesJson = JSONArray(career.entries.map { it.json() }).toString(); editError = null }, enabled = writable) { Text("編集") }
                        // The career is looked up by id in the latest document, not taken from
                        // this captured copy. If it was removed meanwhile, the thrown error aborts
                        // the update. The new archived flag is the opposite of the captured value.
                        OutlinedButton(onClick = { controller.updateDocument { d -> val found = d.library.careers.firstOrNull { it.id == career.id } ?: throw IllegalStateException("経歴が見つかりません。"); d.copy(library = d.library.replace(found.copy(archived = !career.archived))) } }, enabled = writable) { Text(if (career.archived) "保管から戻す" else "今回の候補から外して保管") }
                    } }
                }
                HorizontalDivider()
                ReportField("追加する経歴・経験の箇条書き", doc.backgroundInput, writable, 3) { v -> controller.updateDocument { d -> d.copy(backgroundInput = v) } }
                // The require check allows 1 to 20,000 characters. A blank or too-long input fails
                // inside updateDocument rather than here.
                OutlinedButton(onClick = {
                    controller.updateDocument { d ->
                        require(d.backgroundInput.isNotBlank() && d.backgroundInput.length <= 20_000) { "経歴を1〜20,000文字で入力してください。" }
                        // The raw input becomes both story and original under a fixed title, and
                        // no items are created. The result is passed to library.replace, the same
                        // call used to save edited careers.
                        d.copy(library = d.library.replace(ReportCareer(title = "経歴・経験", story = d.backgroundInput, original = d.backgroundInput)))
                    }
                }, enabled = writable) { Text("このままAIを使わずに保存") }
                // This only opens the confirmation. The request itself is sent from the dialog
                // below, and the button stays disabled while the input box is blank.
                Button(onClick = { organizeDialog = true }, enabled = writable && doc.backgroundInput.isNotBlank()) { Text("確認して1件に整理保存") }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The dialog is closed before organizeBackground is called, so a failed request does not leave
    // it open.
    if (organizeDialog) AlertDialog(onDismissRequest = { organizeDialog = false }, dismissButton = { OutlinedButton(onClick = { organizeDialog = false }) { Text("キャンセル") } }, confirmButton = { OutlinedButton(onClick = { organizeDialog = false; controller.organizeBackground() }) { Text("送信して整理する") } }, title = { Text("AIで経歴を整理") }, text = { Text("経歴の内容をAIに届けて、項目ごとに整理します。確認画面で送信先と内容が表示されています。") })
    // edit holds the id of the career being edited. Null means the dialog is hidden, and any other
    // value shows it.
    if (edit != null) {
        // Checks all limits on the click before touching the document. On any violation it shows
        // one combined message and returns, keeping the dialog open. If updateDocument returns
        // false, the dialog stays open and shows the controller's current message. Dismissing or
        // cancelling drops the edits, and the next edit start overwrites the saved fields.
        AlertDialog(onDismissRequest = { edit = null }, confirmButton = {
            OutlinedButton(onClick = {
                if (editName.isBlank() || editStory.length > 20_000 || editName.length > 200 || editPeriod.length > 200 || editExperiences.size > 30 || editExperiences.any { item -> item.kind.isBlank() || item.text.isBlank() || item.kind.length > 80 || item.title.length > 200 || item.text.length > 20_000 }) { editError = "経歴名は1〜200文字、期間・見出しは200文字、本文・項目の内容は20,000文字以内にしてください。項目の種類と内容は必須です。"; return@OutlinedButton }
                val ok = controller.updateDocument { d ->
                    val career = d.library.careers.firstOrNull { career -> career.id == edit } ?: throw IllegalStateException("経歴が見つかりません。")
                    val originalSnapshot = editCareerJson
                    // Compares the full JSON text, so any change to the career since the dialog
                    // opened rejects the save. That includes toggling archived from the list
                    // behind the dialog.
                    if (originalSnapshot != null && career.json().toString() != originalSnapshot) throw IllegalStateException("経歴が更新されています。開き直して確認してください。")
                    // copy keeps the fields the dialog does not touch, such as id, archived and
                    // original, so the first raw text is preserved.
                    d.copy(library = d.library.replace(career.copy(title = editName, period = editPeriod, story = editStory, entries = editExperiences)))
                }
                if (ok) edit = null else editError = controller.state.value.message
            }, enabled = writable) { Text("保存") }
        }, dismissButton = { OutlinedButton(onClick = { edit = null }) { Text("取消") } }, title = { Text("経歴を編集") }, text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                ReportField("経歴名", editName, writable) { editName = it }
                ReportField("期間", editPeriod, writable) { editPeriod = it }
                ReportField("経歴の本文", editStory, writable, 5) { editStory = it }
                Text("整理した項目も修正できます。最初の原文は保持します。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Numbers are display positions only. Deleting item 2 of 3 turns the former item 3
                // into "項目2", while key(item.id) keeps each field group tied to its own item.
                editExperiences.forEachIndexed { index, item ->
                    key(item.id) {
                        val number = index + 1
                        // Each keystroke rebuilds the whole JSON array, changing only the item
                        // whose id matches.
                        ReportField("項目${number}の種類", item.kind, writable) { v -> editExperiencesJson = editExperiences.map { if (it.id == item.id) it.copy(kind = v) else it }.let { updated -> JSONArray(updated.map { value -> value.json() }).toString() } }
                        ReportField("項目${number}の見出し", item.title, writable) { v -> editExperiencesJson = editExperiences.map { if (it.id == item.id) it.copy(title = v) else it }.let { updated -> JSONArray(updated.map { value -> value.json() }).toString() } }
                        ReportField("項目${number}の内容", item.text, writable, 3) { v -> editExperiencesJson = editExperiences.map { if (it.id == item.id) it.copy(text = v) else it }.let { updated -> JSONArray(updated.map { value -> value.json() }).toString() } }
                        // Removes the item by id, not by position, so items with other ids are
                        // left unchanged.
                        OutlinedButton(onClick = { editExperiencesJson = JSONArray(editExperiences.filter { it.id != item.id }.map { it.json() }).toString() }, enabled = writable) { Text("項目${number}を削除") }
                    }
                }
                // The limit of 30 here matches the save check, so the button is disabled once the
                // list reaches 30 items.
                OutlinedButton(onClick = { editExperiencesJson = JSONArray((editExperiences + ReportExperience()).map { it.json() }).toString() }, enabled = writable && editExperiences.size < 30) { Text("項目を追加") }
                if (editError != null) Text(editError!!, color = MaterialTheme.colorScheme.error)
            }
        })
    }
}

/**
 * The whole row handles clicks and checkbox semantics. The Checkbox gets a null onCheckedChange,
 * so it only draws state and a tap is not handled twice.
 */
@Composable fun ReportToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) { Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, null, enabled = enabled); Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium) } }

/**
 * Lets the user turn on AI pre-questions, pick how many, regenerate them, and answer each one in
 * the draft.
 */
@Composable
fun ReportInterviewControls(
    controller: ReportController,
    draft: MemoReportDraft,
    library: ReportBackground,
    enabled: Boolean
) {
    // This confirmation lives only in memory and is not kept across recreation.
    var confirmReset by remember { mutableStateOf(false) }
    ReportToggle("作成前にAIの質問で材料を整理する", draft.interview.enabled, enabled) { value ->
        controller.update { item -> item.copy(interview = item.interview.copy(enabled = value)) }
    }
    if (draft.interview.enabled) {
        // Options come from ReportQuestionLevel labels, and the chosen label is matched back with
        // first. That would throw only if a label matched no entry.
        ReportChoice(
            "質問の量",
            draft.interview.level.label,
            ReportQuestionLevel.entries.map { item -> item.label },
            enabled
        ) { value ->
            controller.update { item ->
                item.copy(
                    interview = item.interview.copy(
                        level = ReportQuestionLevel.entries.first { level -> level.label == value }
                    )
                )
            }
        }
        // current checks the stored questions against the base input built from the draft and
        // library. Editing the input or conditions makes the questions stale.
        val currentSnapshot = draft.interview.current(draft.baseInput(library))
        // The warning appears only when the questions are stale and some exist. The answers stay
        // until the questions are regenerated or the feature is turned off.
        if (!currentSnapshot && draft.interview.questions.isNotEmpty()) {
            Text(
                "入力や条件が変わりました。前の回答は残っています。質問を更新するか、事前質問を使わない設定にしてください。"
            )
        }
        Button(
            onClick = { confirmReset = true },
            enabled = enabled
        ) {
            // The same button creates the questions the first time and refreshes them afterwards.
            // Both paths go through the confirmation below.
            Text(if (draft.interview.questions.isEmpty()) "事前質問を作る" else "事前質問を更新する")
        }
        draft.interview.questions.forEach { question ->
            ReportField(question.text, question.answer, enabled, 3) { answer ->
                controller.update { item ->
                    val updated = item.interview.questions.map {
                        // Updates only the answer of the question with a matching id. All other
                        // questions keep their answers.
                        if (it.id == question.id) it.copy(answer = answer) else it
                    }
                    item.copy(interview = item.interview.copy(questions = updated))
                }
            }
        }
    }
    if (confirmReset) {
        // controller.questions is called only after the user confirms. The dialog is closed first,
        // and per the shown text, existing answers are kept.
        AlertDialog(onDismissRequest = { confirmReset = false }, confirmButton = {
            OutlinedButton(onClick = { confirmReset = false; controller.questions() }) { Text("更新して質問を送信") }
        }, dismissButton = {
            OutlinedButton(onClick = { confirmReset = false }) { Text("キャンセル") }
        }, title = { Text("事前質問") }, text = { Text("変更された内容をAIに送って質問を更新します。既存の回答は残ります。") })
    }
}
