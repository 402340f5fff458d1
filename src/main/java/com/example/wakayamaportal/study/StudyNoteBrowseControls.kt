/*
 * Draws the browse controls for the study note list: a review filter, a sort menu, a toggle
 * between course groups and a flat list, and a reset button. Every value is read from
 * StudyNotesUiState, and every change is sent to StudyNotesViewModel. The only local state is
 * whether the sort menu is open.
 */
package com.example.wakayamaportal.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.hub.AppSegmentedControl
import com.example.wakayamaportal.ui.theme.TextButton

/**
 * ノート一覧の絞り込み操作の文言。
 */

val resetFiltersButtonLabel: @Composable RowScope.() -> Unit = { Text("条件をリセット") }         // 絞り込み解除ボタン

@Composable
fun StudyNoteBrowseControls(state: StudyNotesUiState, model: StudyNotesViewModel) {
    // Plain remember is enough here, but it means an open sort menu closes when the activity is
    // recreated.
    var sortMenu by remember { mutableStateOf(false) }
    // Labels and the selected index both follow NoteReviewFilter.entries order, so the index
    // passed to onSelected maps straight back to the same entry.
    AppSegmentedControl(
        labels = NoteReviewFilter.entries.map { it.label },
        selectedIndex = NoteReviewFilter.entries.indexOf(state.reviewFilter),
        onSelected = { model.reviewFilter(NoteReviewFilter.entries[it]) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
    )
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Box {
            TextButton(onClick = { sortMenu = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("並び順: ${state.order.label}")
            }
            // Choosing an order sends it to the model and closes the menu, and dismissing the menu
            // changes nothing.
            DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                NoteOrder.entries.forEach { order ->
                    DropdownMenuItem(
                        text = { Text(order.label) },
                        onClick = {
                            model.order(order)
                            sortMenu = false
                        },
                    )
                }
            }
        }
        // The flat list toggle appears only when no course is set, and it sends the negation of
        // the current flatList value.
        if (state.course == null) {
            TextButton(
                onClick = { model.flatList(!state.flatList) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    if (state.flatList) {
                        "科目別に見る"
                    } else {
                        "ノート一覧にする"
                    },
                )
            }
        }
    }
    // Reset is offered only when the browse settings differ from the defaults.
    if (state.query.isNotBlank() ||
        state.reviewFilter != NoteReviewFilter.ALL ||
        state.order != NoteOrder.NEWEST
    ) {
        // flatList is not part of the condition above, so switching to the flat list by itself
        // does not show this button.
        TextButton(onClick = model::resetBrowse, modifier = Modifier.heightIn(min = 48.dp)) {
            Text("検索・条件をリセット")
        }
    }
}
