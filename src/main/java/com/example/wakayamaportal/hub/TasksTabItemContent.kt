/*
 * Draws one lazy-list task row: the task at the index goes into a course-list surface and row,
 * whose details click stores its key in the shared selection state while the toggles pass to the
 * callbacks.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TasksTabItemContent(
    private val items: List<HubTask>,
    private val group: MoodleTaskGroup,
    private val selectedTaskKey: MutableState<String?>,
    private val onToggleTaskImportant: (String) -> Unit,
    private val onToggleTaskDone: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Last-ness is measured against the group's task list, so the index must also be a
        // position in that group; the last row gets no divider.
        val isLast = index == group.tasks.lastIndex
        TaskCourseListSurface(
            false,
            last = isLast
        ) {
            // Keyed on the selection state and task, so the click lambda stays the same across
            // recompositions until the task changes.
            val onClick = remember(selectedTaskKey, task) { { selectedTaskKey.value = task.key } }
            TaskListRow(
                task = task,
                onDetails = onClick,
                onToggleImportant = onToggleTaskImportant,
                onToggleDone = onToggleTaskDone,
                showDivider = !isLast,
            )
        }
    }
}
