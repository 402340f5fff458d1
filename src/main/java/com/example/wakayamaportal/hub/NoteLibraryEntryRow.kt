/*
 * Draws one library entry as a tappable row with an optional folder icon, a text column and a
 * trailing chevron. The text column shows the title, a muted line with course, short date and
 * reviewed marker, and an optional one-line preview. Tapping opens the entry's note by id when it
 * has one, and otherwise its collection. The index and entries parameters are used only to decide
 * whether a divider follows the row, so the caller must pass the entry's position in that same
 * list.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun NoteLibraryEntryRow(
    entry: NoteLibraryEntry,
    onOpenNote: (String) -> Unit,
    onOpenCollection: (StudyNoteCollection) -> Unit,
    index: Int,
    entries: List<NoteLibraryEntry>,
    colors: PelbeNixThemeColors,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable(role = Role.Button) {
                    // The note wins when both are set; the collection callback runs only when note
                    // is null, and a tap does nothing if both are null.
                    val note = entry.note
                    if (note != null) {
                        onOpenNote(note.id)
                    } else {
                        entry.collection?.let(onOpenCollection)
                    }
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only collection entries get the leading folder icon, so note rows start directly
            // with the text column.
            if (entry.collection != null) {
                AppIcon(UiSymbol.Folder, Modifier.size(22.dp), colors.muted)
            }
            // Weight 1f gives the text column all the width left over, which keeps the chevron
            // pinned to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    entry.title,
                    color = colors.primary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // updatedAt is read as epoch milliseconds and shown as unpadded month/day in the
                // default time zone, e.g. 3/7, with no year; the reviewed suffix is added only
                // when reviewed is true.
                Text(
                    "${entry.course} · ${SimpleDateFormat("M/d", Locale.JAPAN).format(Date(entry.updatedAt))}${if (entry.reviewed) " · 復習済み" else ""}",
                    color = colors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank previews drop the third line entirely rather than leaving an empty gap.
                if (entry.preview.isNotBlank()) {
                    // Each run of whitespace, including newlines, becomes one space, so "a\n\n  b"
                    // shows as "a b" before the single-line ellipsis applies.
                    Text(
                        entry.preview.replace(Regex("\\s+"), " "),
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
        // The last entry and the desk appearance get no divider.
        if (index != entries.lastIndex && !colors.isDesk) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp),
                color = colors.border.copy(alpha = 0.6f),
            )
        }
    }
}
