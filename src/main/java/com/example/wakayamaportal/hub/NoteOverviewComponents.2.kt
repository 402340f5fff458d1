package com.example.wakayamaportal.hub

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.getSemantic

// Fills the library list: the controls row, then either the course groups or the flat
// entry list (each with its own empty state), and finally the row that reveals hidden courses.
private fun studyNoteLibraryContent(
    showGrouped: Boolean,
    groups: List<StudyNoteCourseGroup>,
    entries: List<NoteLibraryEntry>,
    hiddenCount: Int,
    onShowHidden: (() -> Unit)?,
    headerTitle: String,
    searchQuery: String,
    onFilterChange: (StudyNoteFilter) -> Unit,
    onSearch: (String) -> Unit,
    filter: StudyNoteFilter,
    state: MutableState<Boolean>,
    selectedKey: String?,
    collapsedKeys: List<String>,
    onToggle: (String) -> Unit,
    colors: PelbeNixThemeColors,
    onOpenEntry: () -> Unit,
    onCourseClick: (String) -> Unit,
    onOpenEntryKey: (String) -> Unit,
    onEdit: (NoteLibraryEntry) -> Unit,
    lazyColumn: LazyListScope
) {
    lazyColumn.item(key = "library-controls") {
        StudyNoteLibraryControls(
            headerTitle,
            searchQuery,
            onFilterChange,
            showGrouped,
            onSearch,
            filter,
            state,
            selectedKey,
            collapsedKeys,
            onToggle,
            colors,
            onOpenEntry
        )
    }
    if (showGrouped) {
        // Larger groups come first, counting notes plus collections. A group with 3 notes and 2
        // collections (5) sorts above one with 4 notes, and ties are ordered by title.
        val groupedItems = groups.sortedWith(
            compareByDescending<StudyNoteCourseGroup> { it.notes.size + it.collections.size }.thenBy { it.title }
        ).filter { group ->
            val filterMatches = (filter == StudyNoteFilter.ALL && searchQuery.isBlank()) || group.notes.isNotEmpty() || group.collections.isNotEmpty()
            filterMatches
        }
        // Keys must be unique within the list, and the lazy list rejects duplicate keys, so two
        // groups with the same title cannot be shown together. The "course:" prefix keeps these
        // keys apart from the fixed item keys.
        lazyColumn.items(items = groupedItems, key = { "course:${it.title}" }) { group ->
            Card(Modifier.fillMaxWidth(), onClick = { onCourseClick(group.title) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(text = group.title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
                    if (group.collections.isNotEmpty()) {
                        Text(
                            text = "週毎まとめ ${group.collections.size}件",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
        // This checks the filtered list, so a search that removes every group shows this empty
        // state instead of an empty list.
        if (groupedItems.isEmpty()) {
            lazyColumn.item {
                StudyNoteCourseGroupsEmpty(searchQuery, filter, onFilterChange, onToggle)
            }
        }
    } else {
        // Entry keys share the key space with the fixed items and must be unique.
        lazyColumn.itemsIndexed(items = entries, key = { _, entry -> entry.key }) { _, entry ->
            Card(Modifier.fillMaxWidth(), onClick = { onOpenEntryKey(entry.key) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(text = entry.primaryLabel, color = colors.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
                    // Notes show their source title in the accent colour, and weekly collections
                    // show their label in the info colour.
                    Text(if (entry.isNote) entry.sourceTitle else "週毎（${entry.collectionLabel}）", color = if (entry.isNote) colors.accentText else getSemantic(colors).info, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
                    TextButton(onClick = { onEdit(entry) }) { Text("編集") }
                }
            }
        }
        if (entries.isEmpty()) {
            lazyColumn.item {
                StudyNoteEntriesEmpty(searchQuery, filter, onFilterChange, onToggle)
            }
        }
    }
    // The row appears only when something is hidden and a handler exists.
    if (hiddenCount > 0 && onShowHidden != null) {
        lazyColumn.item(key = "hidden-courses") {
            // The top padding comes before clickable, so it stays outside the touch area. The
            // horizontal padding comes after clickable, so it lies inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onShowHidden)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "非表示の科目 $hiddenCount 件",
                    modifier = Modifier.weight(1f),
                    color = colors.muted,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Text(
                    text = "表示を変更",
                    color = getSemantic(colors).info,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}
