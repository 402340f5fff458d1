package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection
import com.example.wakayamaportal.ui.theme.portalRed

// Dropdown items of the course detail header menu; each closes the menu before running its action.
@Composable
private fun ColumnScope.StudyNoteCourseDetailHeaderItems(
    onFirstClick: () -> Unit,
    onSecondClick: (() -> Unit)?,
    expanded: MutableState<Boolean>
) {
    // Keyed on the callback, so the same lambda is reused across recompositions and rebuilt only
    // when a different onFirstClick is passed.
    val onFirstItemClick = remember(onFirstClick) {
        {
            expanded.value = false
            onFirstClick()
        }
    }
    // The 48dp minimum height keeps each item at least the Material minimum touch-target size.
    DropdownMenuItem(
        text = { Text("科目を編集") },
        onClick = onFirstItemClick,
        modifier = Modifier.heightIn(min = 48.dp)
    )
    // The delete item appears only when a delete action is supplied; a null onSecondClick leaves
    // only the edit item.
    if (onSecondClick != null) {
        val onSecondItemClick = remember(onSecondClick) {
            {
                expanded.value = false
                onSecondClick()
            }
        }
        DropdownMenuItem(
            text = { Text("科目を削除") },
            onClick = onSecondItemClick,
            modifier = Modifier.heightIn(min = 48.dp)
        )
    }
}

/**
 * Shows a two-by-two grid of filter chips. The chip whose filter equals selectedFilter is marked
 * selected, and tapping a chip reports its filter through onFilterSelected.
 */
@Composable
fun StudyNoteOverviewCard(
    notes: List<StudyNote>,
    collections: List<StudyNoteCollection>,
    selectedFilter: StudyNoteFilter,
    onFilterSelected: (StudyNoteFilter) -> Unit
) {
    // Counts notes whose isReviewed is false; for example, 5 notes with 2 reviewed gives 3.
    val unreviewedCount = notes.count { note -> !note.isReviewed }
    SectionCard(
        title = "ノート概要",
        description = "要約ノートを見返しやすく整理します。"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each filter lambda is remembered against onFilterSelected, so SummaryChip gets a
            // stable onClick unless the callback itself changes.
            val onAll = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.ALL) }
            }
            // Equal weight gives the two chips in each row half the width each.
            SummaryChip(
                label = "すべて",
                value = notes.size.toString(),
                color = summaryActionBlue,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.ALL,
                onClick = onAll
            )
            val onUnreviewed = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.UNREVIEWED) }
            }
            SummaryChip(
                label = "未復習",
                value = unreviewedCount.toString(),
                color = summaryWeekAmber,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.UNREVIEWED,
                onClick = onUnreviewed
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            val onCollections = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.COLLECTIONS) }
            }
            SummaryChip(
                label = "まとめ",
                value = collections.size.toString(),
                color = summaryDoneTeal,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.COLLECTIONS,
                onClick = onCollections
            )
            val onNotes = remember(onFilterSelected) {
                { onFilterSelected(StudyNoteFilter.NOTES) }
            }
            SummaryChip(
                label = "単体",
                value = notes.size.toString(),
                color = portalRed,
                modifier = Modifier.weight(1f),
                selected = selectedFilter == StudyNoteFilter.NOTES,
                onClick = onNotes
            )
        }
    }
}
