package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors
import com.example.wakayamaportal.ui.theme.pelbeNixShape

// Header item of the study note library list: search field, recent/by-subject switch,
// filter menu and, when a folder home title is present, the history action.
@Composable
private fun LazyItemScope.NoteLibraryItemContent(
    folderHomeTitle: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    isCategorySelected: Boolean,
    onSegmentChange: (Boolean) -> Unit,
    filter: StudyNoteFilter,
    menuOpen: MutableState<Boolean>,
    filterLabel: String,
    filterOptions: List<Pair<StudyNoteFilter, String>>,
    onFilterSelected: (StudyNoteFilter) -> Unit,
    colors: PelbeNixThemeColors,
    onHistoryClick: () -> Unit
) {
    Column(
        modifier = Modifier.padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppSearchField(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = "ノートを検索",
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "ノートを検索" }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppSegmentedControl(
                labels = listOf("最近", "科目別"),
                selectedIndex = if (isCategorySelected) 1 else 0,
                onSelected = { onSegmentChange(it == 1) },
                modifier = Modifier.weight(1f)
            )
            // The menu sits in the same Box as the trigger so it opens anchored to that control.
            Box(contentAlignment = Alignment.TopStart) {
                // With no filter active only the icon shows. Any other filter switches to a
                // labelled action so the active filter stays visible.
                if (filter == StudyNoteFilter.ALL) {
                    IconButton(
                        onClick = { setStudyNoteMenuOpen(menuOpen, true) },
                        modifier = Modifier
                            .size(48.dp)
                            .semantics {
                                // Both branches use the same description and state, so a screen
                                // reader announces the current filter label whichever control is
                                // shown.
                                contentDescription = "ノートの絞り込み"
                                stateDescription = filterLabel
                            }
                    ) { AppIcon(UiSymbol.Filter) }
                } else {
                    AppAction(
                        text = filterLabel,
                        onClick = { setStudyNoteMenuOpen(menuOpen, true) },
                        symbol = UiSymbol.Filter,
                        modifier = Modifier.semantics {
                            contentDescription = "ノートの絞り込み"
                            stateDescription = filterLabel
                        }
                    )
                }
                // Open state is read and written only through the study-note menu helpers, never
                // through menuOpen directly.
                DropdownMenu(
                    expanded = isStudyNoteMenuOpen(menuOpen),
                    onDismissRequest = { setStudyNoteMenuOpen(menuOpen, false) }
                ) {
                    // Choosing an option reports it first and then closes the menu. The selected
                    // semantics and the check mark both come from `filter == option`, so they
                    // always agree.
                    filterOptions.forEach { (option, label) ->
                        DropdownMenuItem(
                            text = { Text(label, fontSize = 16.sp, lineHeight = 22.sp) },
                            onClick = {
                                onFilterSelected(option)
                                setStudyNoteMenuOpen(menuOpen, false)
                            },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .semantics { selected = filter == option },
                            trailingIcon = {
                                if (filter == option) {
                                    AppIcon(UiSymbol.Check, modifier = Modifier.size(20.dp))
                                }
                            }
                        )
                    }
                }
            }
        }
        // A null folder home title hides the whole history surface, not just its action.
        folderHomeTitle?.let { title ->
            Surface(
                modifier = Modifier.padding(bottom = 12.dp),
                shape = pelbeNixShape(12),
                color = colors.primary.copy(alpha = 0.07f)
            ) {
                NoteLibraryAction(
                    title = title,
                    label = "録音・処理履歴を確認",
                    symbol = UiSymbol.Clock,
                    onClick = onHistoryClick
                )
            }
        }
    }
}
