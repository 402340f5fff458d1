/*
 * Compose building blocks that list study notes, either grouped by lesson or collection, as flat
 * lists of reviewed notes, or as rows the user can select. StudyNoteCompactRow is the shared row
 * that every list uses, and ReviewedNotesHeader is the shared collapsible header. Every click is
 * passed back to the caller through callbacks. onOpenNote receives a note id, and onOpenCollection
 * receives the whole collection. Whether a section is expanded is owned by the caller through
 * expanded and onToggle. The only state kept locally is which lesson groups have their notes shown
 * inline.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.getSemantic
import com.example.wakayamaportal.ui.theme.pelbeNixShape

/**
 * Draws one lesson group. A group with no collection and exactly one note collapses to a single
 * compact row with a preview. Any other group gets a clickable header with up to four indented
 * note rows beneath it.
 */
@Composable
fun StudyNoteLessonGroupCard(
    group: StudyNoteLessonGroup,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    onOpenNote: (String) -> Unit,
) {
    val colors = LocalHubTheme.current
    // Opening a group goes to its collection when there is one, and otherwise to the first note. A
    // group with no collection and no notes does nothing when tapped.
    val openGroup: () -> Unit = {
        val collection = group.collection
        if (collection != null) {
            onOpenCollection(collection)
        } else {
            group.notes.firstOrNull()?.let { note -> onOpenNote(note.id) }
        }
    }
    val groupSemantic = getSemantic(colors)
    // A group that has a collection keeps its header even when it holds only one note, because
    // this check requires the collection to be null.
    val singleNoteGroup = group.collection == null && group.notes.size == 1
    Column(modifier = Modifier.fillMaxWidth()) {
        if (singleNoteGroup) {
            group.notes.first().let { note -> StudyNoteCompactRow(note = note, onClick = { onOpenNote(note.id) }, showPreview = true) }
        } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = openGroup)
                .heightIn(min = 56.dp)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppIcon(UiSymbol.Folder, Modifier.size(22.dp), groupSemantic.info)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    group.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = colors.primary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The count shows every note in the group, not just the rows drawn below. For
                // example, 6 notes still read as 6 even though only 4 rows appear.
                Text(
                    text = "${if (group.collection != null) "まとめ" else "授業回"} · ノート${group.notes.size}件",
                    color = colors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
        }
        // The 32dp indent matches the 22dp folder icon plus the 10dp row spacing, so the note rows
        // line up under the group title.
        Column(modifier = Modifier.padding(start = 32.dp)) {
            // No more than four notes are drawn inline. Any remaining notes are reached through
            // the button below.
            group.notes.take(4).forEach { note ->
                HorizontalDivider(color = colors.border.copy(alpha = 0.45f))
                StudyNoteCompactRow(note = note, onClick = { onOpenNote(note.id) }, showIcon = false)
            }
            // The button appears only when notes are hidden. It reuses openGroup, so without a
            // collection it opens the first note rather than showing the whole list.
            if (group.notes.size > 4) {
                TextButton(onClick = openGroup, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("全${group.notes.size}件を開く")
                }
            }
        }
        }
    }
}

/**
 * A collapsible card of reviewed lesson groups, where each group can open its notes inline. The
 * set of open group keys is remembered with groups as the key, so passing a new list clears every
 * open group.
 */
@Composable
fun StudyReviewedLessonGroupsCompact(
    groups: List<StudyNoteLessonGroup>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    onOpenNote: (String) -> Unit,
    title: String = "復習済みの授業回",
) {
    // Keys of the groups whose notes are currently shown inline
    var openGroupKeys by remember(groups) { mutableStateOf(emptySet<String>()) }
    val colors = LocalHubTheme.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(14),
        color = LocalHubTheme.current.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header shows the caller's title followed by the group count. The caller's
            // expanded flag decides whether anything below the header is drawn.
            ReviewedNotesHeader(title = "$title ${groups.size}件", expanded = expanded, onToggle = onToggle)
            if (expanded) {
                groups.forEach { group ->
                    val key = group.collection?.id ?: group.title
                    val isOpen = key in openGroupKeys
                    HorizontalDivider(color = colors.border.copy(alpha = 0.5f))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the text area navigates away rather than expanding. let returns
                        // Unit when a collection exists, so the elvis fallback to the first note
                        // runs only when the collection is null.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    role = Role.Button,
                                    onClick = {
                                        group.collection?.let(onOpenCollection)
                                            ?: group.notes.firstOrNull()?.let { onOpenNote(it.id) }
                                    },
                                )
                                .heightIn(min = 56.dp)
                                .padding(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(
                                group.title,
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                color = colors.primary,
                            )
                            Text(
                                text = "ノート${group.notes.size}件 · 復習済み",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.muted,
                            )
                        }
                        // Each tap flips this group's key in the set, adding it if absent and
                        // removing it if present. Other groups' keys are left untouched.
                        TextButton(
                            onClick = { openGroupKeys = if (isOpen) openGroupKeys - key else openGroupKeys + key },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) {
                            Text(if (isOpen) "閉じる" else "中身")
                        }
                    }
                    // Every note of an open group is listed, with no four-note limit. The rows
                    // show the note icon and no preview.
                    if (isOpen) {
                        group.notes.forEach { note ->
                            StudyNoteCompactRow(note = note, onClick = { onOpenNote(note.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * A note row with a one-line preview, followed by a faint divider so that stacked rows form a
 * list.
 */
@Composable
fun StudyNoteListRow(
    note: StudyNote,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        StudyNoteCompactRow(note = note, onClick = onClick, showPreview = true)
        HorizontalDivider(color = LocalHubTheme.current.border.copy(alpha = 0.45f))
    }
}

/**
 * The row shared by all the note lists. It shows the title, a meta line and an optional preview,
 * and the whole row is clickable with a minimum height of 56dp. The showIcon flag drops the
 * leading icon where the rows are already indented under a group header.
 */
@Composable
private fun StudyNoteCompactRow(
    note: StudyNote,
    onClick: () -> Unit,
    showPreview: Boolean = false,
    showIcon: Boolean = true,
) {
    val colors = LocalHubTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (showIcon) {
            AppIcon(UiSymbol.Note, Modifier.size(22.dp), colors.muted)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                note.lessonTitle,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = colors.primary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.Medium,
            )
            // The meta line joins the note's kind label, its reviewed or unreviewed state, and its
            // formatted creation time, separated by dots.
            Text(
                text = "${note.studyNoteKindLabel()} · ${if (note.isReviewed) "復習済み" else "未復習"} · ${formatDueMoment(note.createdAt)}",
                color = colors.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            // The preview is skipped when the summary is blank. Runs of whitespace, including
            // newlines, collapse to single spaces, so "a\n\n  b" becomes "a b" before it is cut to
            // one line.
            if (showPreview && note.shortSummary.isNotBlank()) {
                Text(
                    text = note.shortSummary.replace(Regex("\\s+"), " "),
                    color = colors.muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        AppIcon(UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
    }
}

/**
 * A flat, collapsible list of reviewed notes. Expansion is entirely controlled by the caller, and
 * when the list is expanded every note is drawn with a divider above it.
 */
@Composable
fun StudyReviewedNotesCompact(
    notes: List<StudyNote>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenNote: (String) -> Unit,
) {
    val colors = LocalHubTheme.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pelbeNixShape(14),
        color = LocalHubTheme.current.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The header count is the full size of the list and does not depend on whether the
            // list is expanded.
            ReviewedNotesHeader(title = "復習済み ${notes.size}件", expanded = expanded, onToggle = onToggle)
            if (expanded) {
                notes.forEach { note ->
                    HorizontalDivider(color = colors.border.copy(alpha = 0.45f))
                    StudyNoteCompactRow(note = note, onClick = { onOpenNote(note.id) })
                }
            }
        }
    }
}

/**
 * The header row for both reviewed sections. The whole row toggles, and both the label and the
 * trailing arrow follow the expanded flag.
 */
@Composable
private fun ReviewedNotesHeader(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = LocalHubTheme.current
    val semantic = getSemantic(colors)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onToggle)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppIcon(UiSymbol.Check, Modifier.size(22.dp), semantic.positive)
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = LocalHubTheme.current.primary)
        Text(if (expanded) "閉じる" else "表示", style = MaterialTheme.typography.bodyMedium, color = semantic.info)
        AppIcon(if (expanded) UiSymbol.ArrowUp else UiSymbol.ChevronRight, Modifier.size(18.dp), colors.muted)
    }
}

/**
 * A selectable note card. The whole surface is a checkbox-role toggle, and its background switches
 * to the soft info color while the card is selected.
 */
@Composable
fun StudyNoteSelectableRow(
    note: StudyNote,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val colors = LocalHubTheme.current
    val semantic = getSemantic(colors)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onToggle() }),
        shape = pelbeNixShape(14),
        color = if (selected) semantic.infoSoft else LocalHubTheme.current.surface,
    ) {
        Row(
            modifier = Modifier.heightIn(min = 64.dp).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Passing null for onCheckedChange makes the Checkbox display-only. Taps reach the
            // surface's toggleable, so a single tap toggles the selection only once.
            Checkbox(checked = selected, onCheckedChange = null)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(note.lessonTitle, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis, color = LocalHubTheme.current.primary)
                // When the summary is blank, the second line falls back to the creation time and
                // the note's kind label.
                Text(
                    note.shortSummary.ifBlank { "${formatDueMoment(note.createdAt)} · ${note.studyNoteKindLabel()}" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
