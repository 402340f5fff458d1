/*
 * Shows one study note collection as a single scrolling screen, and lets the user keep its memo
 * and title edits safe against changes stored elsewhere. StudyNoteCollectionDetail owns all screen
 * state and passes MutableState holders down, so child composables such as the section content and
 * the material pack panel read and write the same values. The memo and title drafts each sit next
 * to a last-saved baseline. Going back compares each draft with its baseline, and a save sends the
 * baseline with the draft and lets the returned CollectionTextSaveResult decide the next step: the
 * baseline moves forward, a conflict dialog opens, or an error shows. Slow work, such as report
 * pack creation and the evidence or general question search, starts through helpers that first set
 * a busy flag and clear the old message, then launch a coroutine in the screen's composition
 * scope.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingLevelSelector
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.ai.rememberPremiumCapability
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteFullText
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.PelbeNixVisualTheme
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog and label texts are kept as composable lambda values, so they can be passed straight into
 * AlertDialog's title and text slots or into a text field's label slot.
 */
val unsavedInputMessage: @Composable () -> Unit =
    { Text("未保存の入力があります") }

val memoNameUnsavedMessage: @Composable () -> Unit =
    { Text("メモ・まとめ名の変更はまだ保存されていません。編集を続けるか、保存せず戻るか選んでください。") }

/**
 * The RowScope receiver matches the content slot of TextButton, so these button texts are passed
 * as content = ... and not wrapped in a new lambda.
 */
val discardAndReturnButtonText: @Composable RowScope.() -> Unit =
    { Text("保存せず戻る") }

val continueEditingButtonText: @Composable RowScope.() -> Unit =
    { Text("編集を続ける") }

val conflictMessage: @Composable () -> Unit =
    { Text("別の変更と競合しています") }

val saveWithOwnInputButtonText: @Composable RowScope.() -> Unit =
    { Text("自分の入力で保存") }

val fetchLatestButtonText: @Composable RowScope.() -> Unit =
    { Text("最新を取り込む") }

val summaryNameLabel: @Composable () -> Unit =
    { Text("まとめ名") }

val memoLabel: @Composable () -> Unit =
    { Text("メモ") }

val deleteSummaryLabel: @Composable () -> Unit =
    { Text("まとめを削除") }

val cancelButtonText: @Composable RowScope.() -> Unit =
    { Text("キャンセル") }

/**
 * Every change goes out through the callbacks. The two text-save callbacks take (base, text) and
 * return a CollectionTextSaveResult at once, and saveText branches on that result. The other
 * callbacks return nothing.
 */
@Composable
fun StudyNoteCollectionDetail(
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    onBack: () -> Unit,
    onOpenNote: (String) -> Unit,
    onMove: (Int, Int) -> Unit,
    onTitleSaved: (String, String) -> CollectionTextSaveResult,
    onMemoSaved: (String, String) -> CollectionTextSaveResult,
    onReviewedChanged: (Boolean) -> Unit,
    onNoteReviewedChanged: (String, Boolean) -> Unit,
    onReportMaterialPackSaved: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // The hub theme colors are read once here and passed down to the note list and the section
    // content.
    val colors = LocalHubTheme.current
    val context = LocalContext.current
    // This scope belongs to the composition, so the report pack and question coroutines launched
    // in it are cancelled when this screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // savedMemo holds the memo as it is currently typed, not the stored text. Because it is keyed
    // by collection.id, opening another collection starts again from that collection's stored
    // memo. rememberSaveable keeps the draft across configuration changes.
    var savedMemo by rememberSaveable(collection.id) { mutableStateOf(collection.userMemo) }
    // The question, its candidates, the busy flag and the error use plain remember, so they reset
    // when the activity is recreated. The open or closed state of the question card is saveable
    // and survives.
    val question = remember(collection.id) { mutableStateOf("") }
    val answerCandidates = remember(collection.id) { mutableStateOf<List<StudyAnswerCandidate>>(emptyList()) }
    val questionLoading = remember(collection.id) { mutableStateOf(false) }
    val questionError = remember(collection.id) { mutableStateOf<String?>(null) }
    val questionOpen = rememberSaveable(collection.id) { mutableStateOf(false) }
    // The title draft is kept as a MutableState object because the section content writes to this
    // same holder. The titleDraft delegate below reads and writes the same value.
    val titleDraftState = rememberSaveable(collection.id) { mutableStateOf(collection.title) }
    var titleDraft by titleDraftState
    val editingTitleState = rememberSaveable(collection.id) { mutableStateOf(false) }
    // The report pack flags use plain remember, so a running creation's busy and error display
    // does not survive recreation.
    val reportPackOpen = remember(collection.id) { mutableStateOf(false) }
    val reportPackLoading = remember(collection.id) { mutableStateOf(false) }
    val reportPackError = remember(collection.id) { mutableStateOf<String?>(null) }
    // When true, the discard-or-continue dialog below is shown. requestBack sets it when either
    // draft differs from its baseline.
    var draftDiscardRequested by rememberSaveable(collection.id) { mutableStateOf(false) }
    // lastSavedMemo and lastSavedTitle are the baselines: the text last known to be stored. They
    // are sent as the expected base on save, and compared with the drafts to find unsaved edits.
    var lastSavedMemo by rememberSaveable(collection.id) { mutableStateOf(collection.userMemo) }
    var lastSavedTitle by rememberSaveable(collection.id) { mutableStateOf(collection.title) }
    // Name of the CollectionTextField whose save ran into a newer stored text.
    var unsavedFieldRequested by rememberSaveable(collection.id) { mutableStateOf<String?>(null) }
    // Holds the stored text that a Conflict result reported. The conflict dialog shows it, and it
    // becomes the base for a retry or the adopted text.
    var conflictText by rememberSaveable(collection.id) { mutableStateOf("") }
    // Set only by a Missing result, for the memo and the title alike. Any later successful save
    // clears it.
    var memoSaveError by rememberSaveable(collection.id) { mutableStateOf<String?>(null) }
    // When true, the note list shows up and down arrows under each row.
    val reorderMode = rememberSaveable(collection.id) { mutableStateOf(false) }
    // Controls the full-text viewer for the joined summary, which is drawn after the main column.
    val showFullSummary = rememberSaveable(collection.id) { mutableStateOf(false) }

    // Blank short summaries are dropped and the rest are joined with a blank line between them.
    // Example: summaries "A", "  ", "B" give "A\n\nB". With no notes, or only blank summaries, the
    // result is empty and the section content shows its placeholder.
    val sharedSummaryText = notes
        .mapNotNull { it.shortSummary.takeUnless(String::isBlank) }
        .joinToString("\n\n")

    // Follow the stored texts only while there are no local edits.
    LaunchedEffect(collection.userMemo) {
        // The stored memo is followed only when the draft still equals its baseline. Example:
        // baseline "x" with draft "x", then the stored memo changes to "y": both become "y". If
        // the draft is "x2", nothing changes here, and the next save still sends "x" as its base.
        // The effect also runs on first composition, when both already equal the stored memo.
        if (savedMemo == lastSavedMemo) {
            savedMemo = collection.userMemo
            lastSavedMemo = collection.userMemo
        }
    }
    // Same rule for the title. An open edit keeps its draft and its old baseline when the stored
    // title changes.
    LaunchedEffect(collection.title) {
        if (titleDraft == lastSavedTitle) {
            titleDraft = collection.title
            lastSavedTitle = collection.title
        }
    }

    // The system back handler and the on-screen back button both use this function. If either
    // draft differs from its baseline, it opens the discard dialog instead of leaving.
    fun requestBack() {
        if (savedMemo != lastSavedMemo || titleDraft != lastSavedTitle) {
            draftDiscardRequested = true
            return
        }
        onBack()
    }

    // Saves the memo or the title against the last known stored text.
    fun saveText(field: CollectionTextField, expectedBase: String? = null) {
        // The field decides which draft, which baseline and which callback are used, so one
        // function serves both the memo and the title.
        val isMemo = field == CollectionTextField.MEMO
        val text = if (isMemo) savedMemo else titleDraft
        // Normal saves use the stored baseline. The conflict dialog passes conflictText instead.
        // Example: baseline "a", stored "b", draft "c": the first save sends ("a", "c") and gets
        // Conflict("b"). Choosing to save your own input then sends ("b", "c").
        val base = expectedBase ?: if (isMemo) lastSavedMemo else lastSavedTitle
        // The callback's result is used right away, so the state updates below happen in the same
        // click handler.
        val result = if (isMemo) onMemoSaved(base, text) else onTitleSaved(base, text)
        when (result) {
            is CollectionTextSaveResult.Saved -> {
                // Only the saved field's baseline moves to the saved text. That clears the unsaved
                // mark for that field, and the conflict dialog closes because
                // unsavedFieldRequested becomes null.
                if (isMemo) lastSavedMemo = text else lastSavedTitle = text
                memoSaveError = null
                unsavedFieldRequested = null
            }
            is CollectionTextSaveResult.Conflict -> {
                // The field is stored by its enum name, a string that rememberSaveable can keep.
                // It is turned back into the enum with valueOf when the dialog is built. The draft
                // and baseline stay as they were.
                conflictText = result.currentText
                unsavedFieldRequested = field.name
            }
            // A Missing result leaves the draft and baseline as they are, so the text is not lost.
            // Going back afterwards still asks before discarding it.
            CollectionTextSaveResult.Missing -> {
                memoSaveError = "授業まとめが削除されています。入力は保持しています。コピーして保存してください。"
                unsavedFieldRequested = null
            }
        }
    }

    // While this screen is composed, system back goes through the same unsaved-edit check as the
    // top back button.
    BackHandler {
        requestBack()
    }

    // Choosing to leave calls onBack without saving. Continuing to edit, or dismissing the dialog,
    // only closes it and keeps both drafts.
    if (draftDiscardRequested) {
        AlertDialog(
            onDismissRequest = { draftDiscardRequested = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        draftDiscardRequested = false
                        onBack()
                    },
                    content = discardAndReturnButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { draftDiscardRequested = false }, content = continueEditingButtonText)
            },
            title = unsavedInputMessage,
            text = memoNameUnsavedMessage,
        )
    }

    // The dialog shows whenever a conflict field name is stored. If a retry from here conflicts
    // again, saveText stores the newer text and the dialog stays open with it. Dismissing from
    // outside just closes it and keeps the draft unsaved.
    unsavedFieldRequested?.let { fieldName ->
        val field = CollectionTextField.valueOf(fieldName)
        // The dialog text shows the stored text first and the user's draft second, for the field
        // that conflicted.
        AlertDialog(
            onDismissRequest = { unsavedFieldRequested = null },
            confirmButton = {
                TextButton(onClick = { saveText(field, conflictText) }, content = saveWithOwnInputButtonText)
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (field == CollectionTextField.MEMO) {
                            // Setting both the draft and the baseline to the stored text drops the
                            // local input. It also makes the draft equal its baseline again, so
                            // the LaunchedEffect goes back to following stored changes.
                            savedMemo = conflictText
                            lastSavedMemo = conflictText
                        } else {
                            // Same adoption for the title: its draft and baseline both take the
                            // stored text.
                            titleDraft = conflictText
                            lastSavedTitle = conflictText
                        }
                        unsavedFieldRequested = null
                    },
                    content = fetchLatestButtonText,
                )
            },
            title = conflictMessage,
            text = {
                Text(
                    if (field == CollectionTextField.MEMO) {
                        "最新の内容: $conflictText\n自分の入力: $savedMemo"
                    } else {
                        "最新の内容: $conflictText\n自分の入力: $titleDraft"
                    },
                )
            },
        )
    }

    // The main column stacks the cards with 14 dp between them. The full summary viewer is
    // composed outside it, at the end.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The Missing-collection message appears at the very top, above the back button.
        memoSaveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The 48 dp minimum height gives a touch target of at least that size.
        TextButton(onClick = ::requestBack, modifier = Modifier.heightIn(min = 48.dp)) {
            AppIcon(UiSymbol.Back, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            // The back label includes the course name of the collection.
            Text("\u623b\u308b / ${collection.courseName}", style = MaterialTheme.typography.bodyMedium)
        }
        // The subtitle joins the note count with a review status chosen by collection.isReviewed.
        SectionCard(
            collection.title,
            "\u30ce\u30fc\u30c8${notes.size}\u4ef6 / ${if (collection.isReviewed) "\u5fa9\u7fd2\u6e08\u307f" else "\u672a\u5fa9\u7fd2"}",
        ) {
            // Passes the shared state holders and actions down. Because titleDraftState is the
            // same holder this function reads, the title editor and saveText work on one value.
            StudyNoteCollectionDetailSectionContent(
                colors = colors,
                collection = collection,
                sources = notes,
                materialPackExpandedState = reportPackOpen,
                context = context,
                materialPackBusyState = reportPackLoading,
                materialPackStatusState = reportPackError,
                bodyDraft = sharedSummaryText,
                onToggleReviewed = { toggleCollectionReviewed(onReviewedChanged, it) },
                editingTitleState = editingTitleState,
                titleDraftState = titleDraftState,
                saveText = { saveText(it) },
                showFullTextState = showFullSummary,
                onCopyMaterialPack = { copyReportMaterialPack(context, collection) },
                onSaveMaterialPack = {
                    startReportMaterialPack(
                        coroutineScope,
                        reportPackLoading,
                        reportPackError,
                        context,
                        collection,
                        notes,
                        onReportMaterialPackSaved,
                        reportPackOpen
                    )
                },
            )
        }
        // BoxWithConstraints gives noteListContent the available width, which it uses to choose
        // where the rearrange button goes.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The note list gets the reorder flag as a state holder, and toggles it from its own
            // button.
            noteListContent(notes, reorderMode, colors, onOpenNote, onNoteReviewedChanged, onMove)
        }
        SectionCard(
            "\u91cd\u8981\u8a9e\u53e5",
            "\u307e\u3068\u3081\u5185\u306e\u30ce\u30fc\u30c8\u304b\u3089\u62fe\u3063\u305f\u8a9e\u53e5\u3067\u3059\u3002",
        ) {
            // Each note contributes at most 6 key-term objects, parsed from its keyTermsJson by
            // studyJsonObjects.
            val sharedKeyPoints = notes.flatMap { note -> studyJsonObjects(note.keyTermsJson).take(6) }
            // With no terms across all notes, an empty message is shown instead of a list.
            if (sharedKeyPoints.isEmpty()) {
                EmptyMessage(
                    "\u8a9e\u53e5\u306a\u3057",
                    "\u3053\u306e\u307e\u3068\u3081\u5185\u306b\u306f\u91cd\u8981\u8a9e\u53e5\u304c\u307e\u3060\u3042\u308a\u307e\u305b\u3093\u3002",
                )
            } else {
                // At most 12 terms are shown in total. Example: three notes with 8 terms each
                // collect 6+6+6 = 18, and the first 12 shown all come from the first two notes. A
                // blank "term" falls back to the "title" key.
                sharedKeyPoints.take(12).forEach { item ->
                    val term = item.optString("term").ifBlank { item.optString("title") }
                    // Each line prints term and meaning. A missing meaning leaves text only before
                    // the colon.
                    val meaning = item.optString("meaning")
                    Text(
                        "\u30fb$term: $meaning",
                        color = colors.primary.copy(alpha = 0.88f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A 6 dp gap follows every term line, including the last one.
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
        // The expanded flag comes from the saveable questionOpen holder. Both submit handlers are
        // built anew on each recomposition by the start helpers, over the same state holders.
        StudyQuestionSupportCard(
            "\u5c0f\u30c6\u30b9\u30c8\u306e\u6839\u62e0\u3092\u63a2\u3059",
            "\u3053\u306e\u307e\u3068\u3081\u306b\u542b\u307e\u308c\u308b\u30ce\u30fc\u30c8\u304b\u3089\u3001AI\u304c\u6839\u62e0\u3092\u6700\u59273\u3064\u306b\u6574\u7406\u3057\u307e\u3059\u3002",
            expanded = readCollectionOpen(questionOpen),
            onToggleExpanded = { writeCollectionOpen(questionOpen, !readCollectionOpen(questionOpen)) },
            questionText = question.value,
            answerCandidates = answerCandidates.value,
            isBusy = questionLoading.value,
            supportAnswer = questionError.value,
            onQuestionTextChange = { StudyNoteCollectionDetailLambda2(question, it) },
            onSubmitForCollection = startCollectionLoad(coroutineScope, questionLoading, questionError, context, notes, question, answerCandidates),
            onSubmitForAll = startCollectionLoadAlt(coroutineScope, questionLoading, questionError, context, question, answerCandidates),
        )
        // The memo card edits only savedMemo. Nothing is stored until the save action runs
        // saveText for MEMO.
        SectionCard(
            "\u81ea\u5206\u30e1\u30e2",
            "\u3042\u3068\u3067\u898b\u8fd4\u3057\u305f\u3044\u3053\u3068\u3092\u6b8b\u305b\u307e\u3059\u3002",
        ) {
            // The field grows from 3 to 6 visible lines. Beyond that, the text scrolls inside the
            // field.
            OutlinedTextField(
                value = savedMemo,
                onValueChange = { savedMemo = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge,
                label = memoLabel,
                maxLines = 6,
                minLines = 3,
                colors = seasideTextFieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Saving the memo uses the current baseline. A Conflict or Missing result opens
                // the conflict dialog or shows the top message.
                AppAction("\u4fdd\u5b58", onClick = { saveText(CollectionTextField.MEMO) }, primary = true)
            }
        }
        // The delete confirmation flag uses plain remember keyed by collection.id, so it closes on
        // recreation or when another collection opens.
        var confirmDelete by remember(collection.id) { mutableStateOf(false) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The button only opens the confirmation, so deleting always takes a second tap.
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("\u307e\u3068\u3081\u3092\u524a\u9664", color = colors.danger)
            }
        }
        // Confirming closes the dialog first and then calls onDelete. Cancelling or dismissing
        // only closes it.
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmDelete = false
                            onDelete()
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text("\u524a\u9664\u3059\u308b", color = colors.danger)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDelete = false }, modifier = Modifier.heightIn(min = 48.dp), content = cancelButtonText)
                },
                title = deleteSummaryLabel,
                text = {
                    Text(
                        "\u300c${collection.title}\u300d\u3092\u524a\u9664\u3057\u307e\u3059\u3002\u3053\u306e\u307e\u3068\u3081\u306b\u66f8\u3044\u305f\u30e1\u30e2\u3084\u30ec\u30dd\u30fc\u30c8\u7d20\u6750\u3082\u6d88\u3048\u307e\u3059\u304c\u3001\u5143\u306e\u500b\u5225\u30ce\u30fc\u30c8\u306f\u6b8b\u308a\u307e\u3059\u3002",
                    )
                },
            )
        }
    }

    // The viewer is composed after the column, on top of the screen content. Its close action
    // resets the flag, and its copy action copies the same joined summary.
    if (showFullSummary.value) {
        StudyNoteFullText(
            "\u6388\u696d\u307e\u3068\u3081",
            sharedSummaryText,
            { showFullSummary.value = false },
            { copyTextToClipboard(context, sharedSummaryText, "\u6388\u696d\u307e\u3068\u3081") },
        )
    }
}

// Quiz support card: a question field that searches the given notes for evidence, or asks the AI
// in general, and lists the candidates found. The body shows only while expanded.
@Composable
fun StudyQuestionSupportCard(
    titleLabel: String,
    collapseSubtitle: String,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    questionText: String,
    answerCandidates: List<StudyAnswerCandidate>,
    isBusy: Boolean,
    supportAnswer: String?,
    onQuestionTextChange: (String) -> Unit,
    onSubmitForCollection: () -> Unit,
    onSubmitForAll: () -> Unit,
) {
    // The card reads the hub theme itself, for error and candidate colors.
    val colors = LocalHubTheme.current
    // The header button only calls onToggleExpanded. The caller owns the flag, so the card has no
    // open state of its own.
    SectionCard(
        title = titleLabel,
        subtitle = collapseSubtitle,
        headerAction = {
            TextButton(onClick = onToggleExpanded, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(if (expanded) "閉じる" else "開く")
            }
        },
    ) {
        // When collapsed, only the header shows. The question text, candidates and message stay in
        // the caller's state and return when the card is expanded again.
        if (expanded) {
            // Typing goes through onQuestionTextChange, so the field shows whatever the caller's
            // state holds.
            OutlinedTextField(
                value = questionText,
                onValueChange = onQuestionTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text("問題文") },
                minLines = 3,
                maxLines = 8,
                colors = seasideTextFieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            // FlowRow lets the two buttons wrap onto a second line when the width is too narrow.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both buttons are disabled while busy or while the question is blank. A search
                // cannot start with an empty question, or while another search from this card is
                // running.
                AppAction(
                    text = if (isBusy) "検索中…" else "ノートから根拠を探す",
                    onClick = onSubmitForCollection,
                    symbol = UiSymbol.Search,
                    enabled = !isBusy && questionText.isNotBlank(),
                )
                AppAction(
                    text = "AIに一般回答を聞く",
                    onClick = onSubmitForAll,
                    enabled = !isBusy && questionText.isNotBlank(),
                )
            }
            // The message shows in the danger color. The collection detail passes its question
            // error state in as this value.
            if (!supportAnswer.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(supportAnswer, color = colors.dangerText, style = MaterialTheme.typography.bodyMedium)
            }
            // Each candidate adds a 10 dp gap, a title and a selectable snippet, so the snippet
            // text can be copied.
            answerCandidates.forEach { candidate ->
                Spacer(Modifier.height(10.dp))
                Text(candidate.title, color = colors.primary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                SelectionContainer {
                    Text(candidate.snippet, color = colors.primary.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

// Content of the collection detail card: review and rename actions, the title editor,
// the report material pack panel and the summary body with its actions.
@Composable
private fun ColumnScope.StudyNoteCollectionDetailSectionContent(
    colors: PelbeNixThemeColors,
    collection: StudyNoteCollection,
    sources: List<StudyNote>,
    materialPackExpandedState: MutableState<Boolean>,
    context: Context,
    materialPackBusyState: MutableState<Boolean>,
    materialPackStatusState: MutableState<String?>,
    bodyDraft: String,
    onToggleReviewed: (StudyNoteCollection) -> Unit,
    editingTitleState: MutableState<Boolean>,
    titleDraftState: MutableState<String>,
    saveText: (CollectionTextField) -> Unit,
    showFullTextState: MutableState<Boolean>,
    onCopyMaterialPack: () -> Unit,
    onSaveMaterialPack: () -> Unit,
) {
    // The review and rename buttons sit in a FlowRow, so they wrap instead of overflowing on
    // narrow widths.
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label and the one-character mark switch on isReviewed. The click sends the current
        // collection to onToggleReviewed, which asks for the opposite state.
        StudyNoteCollectionActionButton(
            if (collection.isReviewed) "未復習に戻す" else "復習済みにする",
            if (collection.isReviewed) "未" else "済",
            collection.isReviewed,
        ) { onToggleReviewed(collection) }
        // The rename button flips editingTitleState, which opens or closes the inline editor
        // below.
        StudyNoteCollectionActionButton(
            if (editingTitleState.value) "編集を閉じる" else "名前を編集",
            "名",
            editingTitleState.value,
        ) {
            editingTitleState.value = !editingTitleState.value
        }
    }
    Spacer(Modifier.height(12.dp))

    // The editor appears only while editing. Its background alpha depends on the theme mode.
    if (editingTitleState.value) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = InnerCardRadius,
            color = if (colors.mode == PelbeNixVisualTheme.MIKAN) colors.accentSoft.copy(alpha = 0.34f) else colors.accentSoft.copy(alpha = 0.46f),
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, colors.border.copy(alpha = 0.60f)),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Typing writes straight into the shared title holder. A single-line field keeps
                // the title on one line.
                OutlinedTextField(
                    value = titleDraftState.value,
                    onValueChange = { titleDraftState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    label = { Text("名前") },
                    singleLine = true,
                    colors = seasideTextFieldColors(),
                )
                Spacer(Modifier.height(10.dp))
                // The save runs first and the editor then closes whatever the result. A Conflict
                // or Missing result is shown by the parent's dialog or top message, and the draft
                // stays in titleDraftState.
                StudyNoteCollectionActionButton(
                    label = "名前を保存",
                    mark = "保",
                    selected = true,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    saveText(CollectionTextField.TITLE)
                    editingTitleState.value = false
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    // The three pack states are read here and passed to the panel as plain values. Only the toggle
    // writes back to a holder.
    val detailExpanded = materialPackExpandedState.value
    val materialPackBusy = materialPackBusyState.value
    val materialPackStatus = materialPackStatusState.value
    StudyNoteCollectionReportMaterialPackPanel(
        collection = collection,
        notes = sources,
        visible = detailExpanded,
        busy = materialPackBusy,
        error = materialPackStatus,
        onToggleVisible = { materialPackExpandedState.value = !materialPackExpandedState.value },
        onCopy = onCopyMaterialPack,
        onCreate = onSaveMaterialPack,
    )

    Spacer(Modifier.height(12.dp))
    Text(
        text = "まとめの本文",
        color = colors.primary,
        style = MaterialTheme.typography.titleMedium
    )
    SelectionContainer {
        // A blank body shows a placeholder. Otherwise the preview is cut at 6 lines with an
        // ellipsis, and the full text is reached through the action below.
        Text(
            text = bodyDraft.ifBlank { "このまとめにはまだ要約本文がありません。" }.toString(),
            color = colors.primary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The open and copy actions appear only when there is body text to show or copy.
    if (bodyDraft.isNotBlank()) {
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Opening sets the flag that the parent reads to compose the full summary viewer.
            AppAction("全文を開く", { showFullTextState.value = true }, symbol = UiSymbol.Book)
            AppAction("全文をコピー", { copyTextToClipboard(context, bodyDraft, "授業まとめ") })
        }
    }
}

/**
 * Sends the opposite of the collection's current reviewed flag. Example: isReviewed true sends
 * false.
 */
private fun toggleCollectionReviewed(onReviewedChange: (Boolean) -> Unit, collection: StudyNoteCollection) {
    onReviewedChange(!collection.isReviewed)
}

/**
 * Copies the stored pack as it is. The panel displays and views a trimmed copy of the same text.
 */
private fun copyReportMaterialPack(context: Context, collection: StudyNoteCollection) {
    copyTextToClipboard(context, collection.reportMaterialPack, "レポート素材パック")
}

// Marks the generation as running and clears the previous error before launching it.
private fun startReportMaterialPack(
    scope: CoroutineScope,
    generatingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    onReportMaterialPackSaved: (String) -> Unit,
    expandedState: MutableState<Boolean>
) {
    // The busy flag is set and the old error cleared before the coroutine is launched. The create
    // button, disabled while busy, then cannot start a second run. The same state holders are
    // handed to reportPackSaveTask.
    generatingState.value = true
    errorState.value = null
    scope.launch {
        reportPackSaveTask(
            context,
            collection,
            notes,
            generatingState,
            onReportMaterialPackSaved,
            expandedState,
            errorState
        )
    }
}

// On narrow screens or with large fonts the rearrange button moves from the card header into the card body.
@Composable
private fun BoxWithConstraintsScope.noteListContent(
    notes: List<StudyNote>,
    rearrangeState: MutableState<Boolean>,
    colors: PelbeNixThemeColors,
    onNoteClick: (String) -> Unit,
    onNoteReviewed: (String, Boolean) -> Unit,
    onMoveNote: (Int, Int) -> Unit
) {
    // Compact layout is used when the width is under 360 dp or the font scale is above 1.2.
    // Example: 400 dp wide at font scale 1.3 is compact, and 340 dp at scale 1.0 is also compact.
    val isCompactAction = maxWidth < 360.dp || LocalDensity.current.fontScale > 1.2f
    // Keyed on the state holder, the toggle lambda keeps the same instance across recompositions.
    val toggleRearrange = remember(rearrangeState) {
        { rearrangeState.value = !rearrangeState.value }
    }
    // The rearrange button is built once as a composable value, so the same button can go into the
    // header or the body.
    val rearrangeAction: @Composable () -> Unit = {
        TextButton(
            onClick = toggleRearrange,
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text(if (rearrangeState.value) "並べ替えを終了" else "並べ替え") }
    }
    // In compact layout the header gets no action, and the same button is drawn at the top of the
    // body instead.
    SectionCard(
        title = "含まれるノート",
        subtitle = "${notes.size}件 · タップして読む",
        headerAction = if (isCompactAction) null else rearrangeAction
    ) {
        if (isCompactAction) {
            rearrangeAction()
            Spacer(Modifier.height(8.dp))
        }
        // A divider goes between rows, never before the first one.
        notes.forEachIndexed { index, note ->
            if (index > 0) {
                HorizontalDivider(
                    color = colors.border.copy(alpha = 0.5f)
                )
            }
            Column {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Opening sends the note's id to onNoteClick. The lambda is remembered per
                    // callback and note.
                    val openNote = remember(onNoteClick, note) { { invokeNoteId(onNoteClick, note) } }
                    // The weighted, clickable part takes the row's free width with a 64 dp minimum
                    // height. The checkbox stays outside it, so ticking does not open the note.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(onClick = openNote)
                            .heightIn(min = 64.dp)
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppIcon(UiSymbol.Note, Modifier.size(22.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                note.lessonTitle,
                                color = colors.primary,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                if (note.isReviewed) "復習済み" else "未復習",
                                color = colors.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
                    }
                    // The checkbox sends the note id and the new checked value. It does not change
                    // the note itself, and its display follows note.isReviewed.
                    val onReviewedChange = remember(onNoteReviewed, note) {
                        { checked: Boolean -> invokeNoteIdWithFlag(onNoteReviewed, note, checked) }
                    }
                    // Each checkbox gets a content description that names its lesson, so screen
                    // readers can tell the checkboxes apart.
                    val reviewSemantics: SemanticsPropertyReceiver.() -> Unit = remember(note) {
                        { contentDescription = "${note.lessonTitle}の復習済みを切り替える" }
                    }
                    Checkbox(
                        checked = note.isReviewed,
                        onCheckedChange = onReviewedChange,
                        modifier = Modifier
                            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                            .semantics(mergeDescendants = false, properties = reviewSemantics)
                    )
                }
                // The move arrows are shown only while reorder mode is on.
                if (rearrangeState.value) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        val moveUpSemantics: SemanticsPropertyReceiver.() -> Unit = remember(note) { { contentDescription = "${note.lessonTitle}を上へ移動" } }
                        // Moving up calls onMove(index, index - 1). Example: index 2 gives (2, 1).
                        // The button is disabled at index 0, so (0, -1) is never sent from here.
                        val moveUp = remember(onMoveNote, index) { { invokePreviousIndex(onMoveNote, index) } }
                        IconButton(
                            onClick = moveUp,
                            enabled = index > 0,
                            modifier = Modifier
                                .size(48.dp)
                                .semantics(mergeDescendants = false, properties = moveUpSemantics)
                        ) {
                            AppIcon(UiSymbol.ArrowUp, Modifier.size(22.dp), if (index > 0) colors.primary else colors.muted.copy(alpha = 0.4f))
                        }
                        val moveDownSemantics: SemanticsPropertyReceiver.() -> Unit = remember(note) { { contentDescription = "${note.lessonTitle}を下へ移動" } }
                        // Moving down calls onMove(index, index + 1). It is disabled on the last
                        // row, so it never points past the list.
                        val moveDown = remember(onMoveNote, index) { { invokeNextIndex(onMoveNote, index) } }
                        IconButton(
                            onClick = moveDown,
                            enabled = index < notes.lastIndex,
                            modifier = Modifier
                                .size(48.dp)
                                .semantics(mergeDescendants = false, properties = moveDownSemantics)
                        ) {
                            // The down arrow's tint is chosen by NoteCollectionArrow, which
                            // follows the same last-index rule as the button's enabled flag.
                            NoteCollectionArrow(
                                index,
                                notes,
                                colors
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun invokeNoteId(function: (String) -> Unit, note: StudyNote) = function(note.id)

private fun invokeNoteIdWithFlag(function: (String, Boolean) -> Unit, note: StudyNote, z: Boolean) = function(note.id, z)

/**
 * Sends the from position first and the to position second. Example: i = 3 gives (3, 2).
 */
private fun invokePreviousIndex(function: (Int, Int) -> Unit, i: Int) = function(i, i - 1)

/**
 * Same order toward the next position. Example: i = 3 gives (3, 4).
 */
private fun invokeNextIndex(function: (Int, Int) -> Unit, i: Int) = function(i, i + 1)

// The arrow is dimmed when the note is already the last one in the list.
@Composable
private fun NoteCollectionArrow(i: Int, list: List<*>, colors: PelbeNixThemeColors) {
    // Uses the primary color unless i is the last index. An empty list has lastIndex -1, so any
    // index is dimmed.
    AppIcon(
        UiSymbol.ArrowDown,
        Modifier.size(22.dp),
        if (i < list.lastIndex) colors.primary else colors.muted.copy(alpha = 0.4f)
    )
}

// Marks the collection as busy, clears the previous message and starts the load in the given scope.
private fun startCollectionLoad(scope: CoroutineScope, answerLoading: MutableState<Boolean>, answerError: MutableState<String?>, context: Context, notes: List<StudyNote>, question: MutableState<String>, answerCandidates: MutableState<List<StudyAnswerCandidate>>): () -> Unit = {
    writeCollectionOpen(answerLoading, true)
    setSupportAnswer(answerError, null)
    scope.launch {
        // The busy flag and the cleared error are set before this coroutine starts.
        runStudyAnswerSearch(context, notes, question, answerLoading, answerCandidates, answerError)
    }
}

/**
 * Same steps as startCollectionLoad, but it takes no note list and runs runGeneralStudyQuestion.
 */
private fun startCollectionLoadAlt(scope: CoroutineScope, answerLoading: MutableState<Boolean>, answerError: MutableState<String?>, context: Context, question: MutableState<String>, answerCandidates: MutableState<List<StudyAnswerCandidate>>): () -> Unit = {
    writeCollectionOpen(answerLoading, true)
    setSupportAnswer(answerError, null)
    scope.launch {
        // The general question gets the question as its state holder, not as a copied string, and
        // gets no note list.
        runGeneralStudyQuestion(context, question, answerLoading, answerCandidates, answerError)
    }
}

/**
 * Reads any Boolean holder. It reads the question card's open flag here.
 */
private fun readCollectionOpen(collectionOpen: MutableState<Boolean>): Boolean {
    return collectionOpen.value
}

/**
 * Writes any Boolean holder. It is used both to toggle the question card open and to set the busy
 * flag before a search starts.
 */
private fun writeCollectionOpen(collectionOpen: MutableState<Boolean>, value: Boolean) {
    collectionOpen.value = value
}

private fun dismissCollectionOpen(collectionOpen: MutableState<Boolean>, closeViewer: () -> Unit): () -> Unit = {
    writeCollectionOpen(collectionOpen, false)
    closeViewer()
}

@Composable
private fun StudyNoteCollectionReportMaterialPackPanel(
    collection: StudyNoteCollection,
    notes: List<StudyNote>,
    visible: Boolean,
    busy: Boolean,
    error: String?,
    onToggleVisible: () -> Unit,
    onCopy: () -> Unit,
    onCreate: () -> Unit
) {
    // The panel reads the theme and its own context on its own, apart from the values the section
    // content passes in.
    val colors = LocalHubTheme.current
    // Trimming means a pack of only whitespace counts as absent and shows the creation controls
    // instead of the viewer.
    val pack = collection.reportMaterialPack.trim()
    // The full-text flag is saveable and keyed by collection.id, so the viewer stays open across
    // recreation but closes for another collection.
    var fullTextOpen by rememberSaveable(collection.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
        Text(
            "レポート素材パック",
            color = colors.primary,
            style = MaterialTheme.typography.titleMedium
        )
        // Without a pack, the panel shows the note count, the thinking-level selector and the
        // create button.
        if (pack.isBlank()) {
            val context = LocalContext.current
            val premium = rememberPremiumCapability()
            // The first load may run before the premium status is known. It uses whatever
            // premium.active holds at that moment.
            var thinkingLevel by remember {
                mutableStateOf(AiThinkingSettings.load(context, premium.active))
            }
            // Reload the saved level once the premium status is known.
            LaunchedEffect(premium.loaded, premium.active) {
                if (premium.loaded) {
                    thinkingLevel = AiThinkingSettings.load(context, premium.active)
                }
            }
            Text(
                "このまとめの${notes.size}件から1つ作れます。",
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium
            )
            // The selector is disabled while a pack is being created, so the level cannot change
            // during a run.
            AiThinkingLevelSelector(
                selected = thinkingLevel,
                isPremium = premium.active,
                // Saved as the recorder's selector does: the pack request reads the saved level.
                onSelect = { thinkingLevel = it; AiThinkingSettings.save(context, it) },
                enabled = !busy,
                modelLabel = premium.modelLabel
            )
            // The button starts creation through onCreate, and is disabled and relabelled while
            // busy.
            AppAction(
                text = if (busy) "作成中…" else "素材パックを作成",
                onClick = onCreate,
                symbol = UiSymbol.Edit,
                enabled = !busy
            )
        } else {
            // With a pack present, open or close and copy actions replace the creation controls.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                AppAction(
                    text = if (visible) "閉じる" else "開く",
                    onClick = onToggleVisible,
                    symbol = if (visible) UiSymbol.Close else UiSymbol.Book
                )
                AppAction("コピー", onCopy)
            }
            // The open state shows a 6-line preview of the trimmed pack and a link to the full
            // text.
            if (visible) {
                SelectionContainer {
                    Text(
                        pack,
                        color = colors.primary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                AppAction(
                    text = "素材パックの全文を開く",
                    onClick = { fullTextOpen = true },
                    symbol = UiSymbol.Book
                )
            }
        }
        // The error line shows in both branches. A creation error stays visible even after a pack
        // exists.
        if (!error.isNullOrBlank()) {
            Text(
                error,
                color = colors.dangerText,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // The full-text viewer shows the trimmed pack. Its copy action is the same onCopy, which
    // copies the stored text without trimming.
    if (fullTextOpen) {
        StudyNoteFullText(
            "レポート素材パック",
            pack,
            onClose = { fullTextOpen = false },
            onCopy = onCopy
        )
    }
}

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

private fun StudyNoteCollectionReportMaterialPackPanelLambda1(state: MutableState<Boolean>): Boolean = state.value

private fun StudyNoteCollectionReportMaterialPackPanelLambda2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun StudyNoteCollectionReportMaterialPackPanelLambda31(state: MutableState<AiThinkingLevel>): AiThinkingLevel = state.value

private fun StudyNoteCollectionReportMaterialPackPanelLambda32(state: MutableState<AiThinkingLevel>, value: AiThinkingLevel) {
    state.value = value
}

/**
 * Writes the typed question into its state. The support card's text field uses this through
 * onQuestionTextChange.
 */
private fun StudyNoteCollectionDetailLambda2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun StudyNoteCollectionDetailLambda5(state: MutableState<String>, value: String) {
    state.value = value
}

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
