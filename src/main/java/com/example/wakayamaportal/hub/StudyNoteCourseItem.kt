/*
 * Renders one course group in a lazy list as a row followed by an 8 dp gap. A group with neither
 * notes nor collections is marked empty for the row.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.StudyNoteCourseItem(
    index: Int,
    items: List<StudyNoteCourseGroup>,
    onOpenCourse: (StudyNoteCourseGroup) -> Unit,
) {
    val group = items[index]
    val empty = group.notes.isEmpty() && group.collections.isEmpty()
    // Keyed on both onOpenCourse and group, so the row keeps the same click lambda until one of
    // them changes.
    val onOpen = remember(onOpenCourse, group) {
        { onOpenCourse(group) }
    }
    StudyNoteCourseRow(group, empty, onOpen)
    Spacer(Modifier.height(8.dp))
}
