/*
 * Draws one note-library entry as a full-width surface whose corner radii depend on its position
 * and on the theme. Outside the desk theme, the entries read as one card: only the first entry
 * rounds its top corners and only the last rounds its bottom corners. In the desk theme, no
 * corners are rounded and entries are separated by 6 dp spacers.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.isDesk

@Composable
internal fun LazyItemScope.StudyNoteLibraryEntryItem(
    index: Int,
    items: List<NoteLibraryEntry>,
    theme: PelbeNixThemeColors,
    entries: List<NoteLibraryEntry>,
    onOpenNote: (String) -> Unit,
    onOpenCollection: (StudyNoteCollection) -> Unit,
) {
    val entry = items[index]
    // For example, with three entries, index 0 gets top 12 and bottom 0, index 1 gets 0 and 0, and
    // index 2 gets 0 and 12. A single entry gets 12 on every corner.
    val topRadius = if (isDesk(theme) || index != 0) 0.dp else 12.dp
    val bottomRadius = if (isDesk(theme) || index != entries.lastIndex) 0.dp else 12.dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topRadius, topRadius, bottomRadius, bottomRadius),
        color = MaterialTheme.colorScheme.surface,
    ) {
        NoteLibraryEntryRow(entry, onOpenNote, onOpenCollection, index, entries, theme)
    }
    // No spacer is added after the last entry, so no gap trails the list.
    if (isDesk(theme) && index != entries.lastIndex) {
        Spacer(Modifier.height(6.dp))
    }
}
