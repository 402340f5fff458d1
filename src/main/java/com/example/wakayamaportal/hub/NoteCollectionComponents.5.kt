package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the inverse of the collection's current reviewed flag, so each call flips it.
 */
private fun toggleCollectionReviewed(onReviewedChange: (Boolean) -> Unit, collection: StudyNoteCollection) {
    onReviewedChange(!collection.isReviewed)
}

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
    onCollectionUpdated: (StudyNoteCollection) -> Unit,
    noticeState: MutableState<String?>
) {
    generatingState.value = true
    errorState.value = null
    scope.launch {
        generateReportMaterialPack(
            context,
            collection,
            notes,
            generatingState,
            onCollectionUpdated,
            noticeState,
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
    onNoteClick: (StudyNote) -> Unit,
    onNoteReviewed: (StudyNote, Boolean) -> Unit,
    onMoveNote: (Int, Int) -> Unit
) {
    // The compact layout applies when either the width is under 360dp or the font scale is above
    // 1.2, so a 400dp screen at font scale 1.3 is still compact.
    val isCompactAction = maxWidth < 360.dp || LocalDensity.current.fontScale > 1.2f
    // Keyed only on rearrangeState. The lambda reads the flag at click time, so each tap flips
    // whatever the current value is rather than a value captured earlier.
    val toggleRearrange = remember(rearrangeState) {
        { setRearrangeActive(rearrangeState, !isRearrangeActive(rearrangeState)) }
    }
    val rearrangeAction: @Composable () -> Unit = {
        TextButton(
            onClick = toggleRearrange,
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text(if (isRearrangeActive(rearrangeState)) "並べ替えを終了" else "並べ替え") }
    }
    SectionCard(
        title = "含まれるノート",
        subtitle = "${notes.size}件 · タップして読む",
        action = if (isCompactAction) null else rearrangeAction
    ) {
        if (isCompactAction) {
            rearrangeAction()
            Spacer(Modifier.height(8.dp))
        }
        // Dividers go only between rows, never above the first. An empty list draws no rows, and
        // the subtitle reads 0件.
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
                    val openNote = remember(onNoteClick, note) { { onNoteSelected(onNoteClick, note) } }
                    // Only this weighted inner row opens the note. The checkbox sits outside it,
                    // so toggling review does not also navigate.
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
                    val onReviewedChange = remember(onNoteReviewed, note) {
                        { checked: Boolean -> onReviewChanged(onNoteReviewed, note, checked) }
                    }
                    // Keyed on note so the spoken label follows a changed lesson title.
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
                if (isRearrangeActive(rearrangeState)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        val moveUpSemantics: SemanticsPropertyReceiver.() -> Unit = remember(note) { { contentDescription = "${note.lessonTitle}を上へ移動" } }
                        // Keyed on index because onMoveNote takes positions. After a move, the
                        // same note at a new position gets a fresh callback.
                        val moveUp = remember(onMoveNote, index) { { moveNoteUp(onMoveNote, index) } }
                        IconButton(
                            onClick = moveUp,
                            enabled = index > 0,
                            modifier = Modifier
                                .size(48.dp)
                                .semantics(mergeDescendants = false, properties = moveUpSemantics)
                        ) {
                            // The tint follows the same index > 0 test as enabled, so a disabled
                            // arrow is drawn faded.
                            AppIcon(UiSymbol.ArrowUp, Modifier.size(22.dp), if (index > 0) colors.primary else colors.muted.copy(alpha = 0.4f))
                        }
                        val moveDownSemantics: SemanticsPropertyReceiver.() -> Unit = remember(note) { { contentDescription = "${note.lessonTitle}を下へ移動" } }
                        val moveDown = remember(onMoveNote, index) { { moveNoteDown(onMoveNote, index) } }
                        IconButton(
                            onClick = moveDown,
                            enabled = index < notes.lastIndex,
                            modifier = Modifier
                                .size(48.dp)
                                .semantics(mergeDescendants = false, properties = moveDownSemantics)
                        ) {
                            moveDownIcon(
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
