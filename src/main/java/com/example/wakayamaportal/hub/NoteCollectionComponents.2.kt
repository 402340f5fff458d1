package com.example.wakayamaportal.hub

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.CollectionTextField
import com.example.wakayamaportal.study.CollectionTextSaveResult
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.study.StudyNoteFullText
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.TextButton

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
    val colors = LocalHubTheme.current
    val clipboard = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var savedMemo by rememberSaveable(collection.id) { mutableStateOf(collection.userMemo) }
    var question by remember(collection.id) { mutableStateOf("") }
    var answerCandidates by remember(collection.id) { mutableStateOf<List<StudyAnswerCandidate>>(emptyList()) }
    var questionLoading by remember(collection.id) { mutableStateOf(false) }
    var questionError by remember(collection.id) { mutableStateOf<String?>(null) }
    var textSaving by rememberSaveable(collection.id) { mutableStateOf(false) }
    var titleDraft by rememberSaveable(collection.id) { mutableStateOf(collection.title) }
    // Also keyed on the pack text, so a newly saved pack starts collapsed.
    var reportPackOpen by remember(collection.id, collection.reportMaterialPack) { mutableStateOf(false) }
    var reportPackLoading by remember(collection.id) { mutableStateOf(false) }
    var reportPackError by remember(collection.id) { mutableStateOf<String?>(null) }
    var draftDiscardRequested by rememberSaveable(collection.id) { mutableStateOf(false) }
    // The last text known to be stored. The memo draft is compared with it to detect unsaved
    // changes, and it is sent as the base of the next save.
    var lastSavedMemo by rememberSaveable(collection.id) { mutableStateOf(collection.userMemo) }
    var lastSavedTitle by rememberSaveable(collection.id) { mutableStateOf(collection.title) }
    // Name of the CollectionTextField whose save ran into a newer stored text.
    var unsavedFieldRequested by rememberSaveable(collection.id) { mutableStateOf<String?>(null) }
    var conflictText by rememberSaveable(collection.id) { mutableStateOf("") }
    var memoSaveError by rememberSaveable(collection.id) { mutableStateOf<String?>(null) }
    var reorderMode by rememberSaveable(collection.id) { mutableStateOf(false) }
    var showFullSummary by rememberSaveable(collection.id) { mutableStateOf(false) }

    // Blank summaries are dropped and the rest are joined by a blank line. Summaries "A", " ", "B"
    // give "A\n\nB", and no notes give an empty string.
    val sharedSummaryText = notes
        .mapNotNull { it.shortSummary.takeUnless(String::isBlank) }
        .joinToString("\n\n")

    // Follow the stored texts only while there are no local edits.
    LaunchedEffect(collection.userMemo) {
        // A memo edited here keeps both its draft and its old base. The next save then still sends
        // the old base and can return a Conflict instead of replacing the newer stored text.
        if (savedMemo == lastSavedMemo) {
            savedMemo = collection.userMemo
            lastSavedMemo = collection.userMemo
        }
    }
    LaunchedEffect(collection.title) {
        if (titleDraft == lastSavedTitle) {
            titleDraft = collection.title
            lastSavedTitle = collection.title
        }
    }

    fun requestBack() {
        // Unsaved means the draft string differs from its base. Text typed back to its saved form
        // counts as unchanged.
        if (savedMemo != lastSavedMemo || titleDraft != lastSavedTitle) {
            draftDiscardRequested = true
            return
        }
        onBack()
    }

    // Saves the memo or the title against the last known stored text.
    fun saveText(field: CollectionTextField, expectedBase: String? = null) {
        val isMemo = field == CollectionTextField.MEMO
        val text = if (isMemo) savedMemo else titleDraft
        // An overwrite after a conflict passes the stored text it was shown as expectedBase, so
        // the save is checked against that text rather than the older base. If the text changed
        // again elsewhere, the save comes back as another Conflict.
        val base = expectedBase ?: if (isMemo) lastSavedMemo else lastSavedTitle
        // The save callbacks return their result directly, so textSaving is already false again
        // before the result is handled.
        textSaving = true
        val result = if (isMemo) onMemoSaved(base, text) else onTitleSaved(base, text)
        textSaving = false
        when (result) {
            is CollectionTextSaveResult.Saved -> {
                // The written text becomes the new base. When the stored value then arrives with
                // the same text, the effect above sees no local edit, and back no longer asks for
                // confirmation.
                if (isMemo) lastSavedMemo = text else lastSavedTitle = text
                // Clears the error shown for either field and closes a pending conflict dialog.
                memoSaveError = null
                unsavedFieldRequested = null
            }
            is CollectionTextSaveResult.Conflict -> {
                conflictText = result.currentText
                // The field is kept by its enum name and turned back with valueOf below. The name
                // must match a CollectionTextField constant, or valueOf throws.
                unsavedFieldRequested = field.name
            }
            is CollectionTextSaveResult.Failed -> memoSaveError = result.message
        }
    }

    // System back goes through the same unsaved-edits check as the on-screen back button.
    BackHandler {
        requestBack()
    }

    if (draftDiscardRequested) {
        AlertDialog(
            onDismissRequest = { draftDiscardRequested = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        draftDiscardRequested = false
                        onBack()
                    },
                ) {
                    Text("Leave")
                }
            },
            dismissButton = {
                TextButton(onClick = { draftDiscardRequested = false }) {
                    Text("Stay")
                }
            },
            title = { Text("Unsaved changes") },
            text = { Text("Unsaved changes will be lost.") },
        )
    }

    unsavedFieldRequested?.let { fieldName ->
        val field = CollectionTextField.valueOf(fieldName)
        // Overwrite retries with conflictText as the base. If that save fails,
        // unsavedFieldRequested stays set, so this dialog remains open while the error shows at
        // the top of the page.
        AlertDialog(
            onDismissRequest = { unsavedFieldRequested = null },
            confirmButton = {
                TextButton(onClick = { saveText(field, conflictText) }) {
                    Text("Overwrite")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (field == CollectionTextField.MEMO) {
                            // Setting the draft and the base to the same stored text marks the
                            // field as having no local edits. Back then no longer asks, and the
                            // effect resumes following the stored text.
                            savedMemo = conflictText
                            lastSavedMemo = conflictText
                        } else {
                            titleDraft = conflictText
                            lastSavedTitle = conflictText
                        }
                        unsavedFieldRequested = null
                    },
                ) {
                    Text("Use saved version")
                }
            },
            title = { Text("Changed elsewhere") },
            text = {
                Text(
                    if (field == CollectionTextField.MEMO) {
                        "Saved: $conflictText\nYours: $savedMemo"
                    } else {
                        "Saved: $conflictText\nYours: $titleDraft"
                    },
                )
            },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        memoSaveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = ::requestBack, modifier = Modifier.heightIn(min = 48.dp)) {
            AppIcon(UiSymbol.Back, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text("\u623b\u308b / ${collection.courseName}", style = MaterialTheme.typography.bodyMedium)
        }
        SectionCard(
            collection.title,
            "\u30ce\u30fc\u30c8${notes.size}\u4ef6 / ${if (collection.isReviewed) "\u5fa9\u7fd2\u6e08\u307f" else "\u672a\u5fa9\u7fd2"}",
        ) {
            // Disabled while a title or memo save is in progress.
            OutlinedTextField(
                value = titleDraft,
                onValueChange = { titleDraft = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !textSaving,
                textStyle = MaterialTheme.typography.bodyLarge,
                singleLine = true,
                colors = seasideTextFieldColors(),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                AppAction("\u4fdd\u5b58", onClick = { saveText(CollectionTextField.TITLE) }, primary = true)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = collection.isReviewed, onCheckedChange = onReviewedChanged)
                Text("\u5fa9\u7fd2\u6e08\u307f")
            }
            Text(sharedSummaryText, color = colors.primary)
            TextButton(onClick = { showFullSummary = true }) {
                Text("Show full summary")
            }
            reportPackError?.let { Text(it, color = colors.danger) }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                AppAction(
                    "Save as report material",
                    onClick = {
                        reportPackError = null
                        onReportMaterialPackSaved(sharedSummaryText)
                    },
                )
            }
            if (!collection.reportMaterialPack.isNullOrBlank()) {
                TextButton(onClick = { reportPackOpen = !reportPackOpen }) {
                    Text(if (reportPackOpen) "Hide report material" else "Show report material")
                }
                // orEmpty only satisfies the nullable type; the check above has already excluded
                // null and blank.
                if (reportPackOpen) Text(collection.reportMaterialPack.orEmpty())
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    AppAction(if (reorderMode) "Done" else "Reorder", onClick = { reorderMode = !reorderMode })
                }
                notes.forEachIndexed { index, note ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = note.isReviewed,
                            onCheckedChange = { onNoteReviewedChanged(note.id, it) },
                        )
                        TextButton(onClick = { onOpenNote(note.id) }, modifier = Modifier.weight(1f)) {
                            Text(note.title, color = colors.primary)
                        }
                        if (reorderMode) {
                            // Arrows appear only where the target index stays within 0..lastIndex,
                            // so onMove always receives two adjacent, in-range indices. A single
                            // note shows no arrows.
                            if (index > 0) {
                                TextButton(onClick = { onMove(index, index - 1) }) { Text("\u2191") }
                            }
                            if (index < notes.lastIndex) {
                                TextButton(onClick = { onMove(index, index + 1) }) { Text("\u2193") }
                            }
                        }
                    }
                }
            }
        }
        SectionCard(
            "\u91cd\u8981\u8a9e\u53e5",
            "\u307e\u3068\u3081\u5185\u306e\u30ce\u30fc\u30c8\u304b\u3089\u62fe\u3063\u305f\u8a9e\u53e5\u3067\u3059\u3002",
        ) {
            // At most 6 terms are taken per note, and only 12 are shown in total. Three notes with
            // 6 terms each collect 18, and only those of the first two notes appear.
            val sharedKeyPoints = notes.flatMap { note -> studyJsonObjects(note.keyTermsJson).take(6) }
            if (sharedKeyPoints.isEmpty()) {
                EmptyMessage(
                    "\u8a9e\u53e5\u306a\u3057",
                    "\u3053\u306e\u307e\u3068\u3081\u5185\u306b\u306f\u91cd\u8981\u8a9e\u53e5\u304c\u307e\u3060\u3042\u308a\u307e\u305b\u3093\u3002",
                )
            } else {
                sharedKeyPoints.take(12).forEach { item ->
                    val term = item.optString("term").ifBlank { item.optString("title") }
                    val meaning = item.optString("meaning")
                    Text(
                        "\u30fb$term: $meaning",
                        color = colors.primary.copy(alpha = 0.88f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
        StudyQuestionSupportCard(
            "\u5c0f\u30c6\u30b9\u30c8\u306e\u6839\u62e0\u3092\u63a2\u3059",
            "\u3053\u306e\u307e\u3068\u3081\u306b\u542b\u307e\u308c\u308b\u30ce\u30fc\u30c8\u304b\u3089\u3001AI\u304c\u6839\u62e0\u3092\u6700\u59273\u3064\u306b\u6574\u7406\u3057\u307e\u3059\u3002",
            question = question,
            candidates = answerCandidates,
            loading = questionLoading,
            error = questionError,
            onQuestionChange = { question = it },
            onSearch = {
                questionError = null
                answerCandidates = emptyList()
            },
            onSearchAll = {
                questionLoading = false
                questionError = null
                answerCandidates = emptyList()
            },
        )
        SectionCard(
            "\u81ea\u5206\u30e1\u30e2",
            "\u3042\u3068\u3067\u898b\u8fd4\u3057\u305f\u3044\u3053\u3068\u3092\u6b8b\u305b\u307e\u3059\u3002",
        ) {
            OutlinedTextField(
                value = savedMemo,
                onValueChange = { savedMemo = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text("Memo") },
                maxLines = 6,
                minLines = 3,
                colors = seasideTextFieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                AppAction("\u4fdd\u5b58", onClick = { saveText(CollectionTextField.MEMO) }, primary = true)
            }
        }
        var confirmDelete by remember(collection.id) { mutableStateOf(false) }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("\u307e\u3068\u3081\u3092\u524a\u9664", color = colors.danger)
            }
        }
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
                    TextButton(onClick = { confirmDelete = false }, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("Cancel")
                    }
                },
                title = { Text("Delete summary") },
                text = {
                    Text(
                        "\u300c${collection.title}\u300d\u3092\u524a\u9664\u3057\u307e\u3059\u3002\u3053\u306e\u307e\u3068\u3081\u306b\u66f8\u3044\u305f\u30e1\u30e2\u3084\u30ec\u30dd\u30fc\u30c8\u7d20\u6750\u3082\u6d88\u3048\u307e\u3059\u304c\u3001\u5143\u306e\u500b\u5225\u30ce\u30fc\u30c8\u306f\u6b8b\u308a\u307e\u3059\u3002",
                    )
                },
            )
        }
    }

    if (showFullSummary) {
        // Drawn after the Column so it appears over the page. The copy action receives the Context
        // taken from LocalContext.
        StudyNoteFullText(
            "\u6388\u696d\u307e\u3068\u3081",
            sharedSummaryText,
            { showFullSummary = false },
            { copyTextToClipboard(clipboard, sharedSummaryText, "\u6388\u696d\u307e\u3068\u3081") },
        )
    }
}
