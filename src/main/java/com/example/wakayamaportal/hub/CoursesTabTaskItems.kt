/*
 * Draws one task row of a lazy list, routing detail taps into selectedTaskKey and passing the
 * important and done toggles straight to TaskListRow.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CoursesTabTaskItems(
    private val items: List<HubTask>,
    private val shownTasks: List<HubTask>,
    private val selectedTaskKey: MutableState<String?>,
    private val onToggleTaskImportant: (String) -> Unit,
    private val onToggleTaskDone: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Index 0 opens the surface; the end is judged against shownTasks, so with four shown
        // tasks index 3 closes it and drops the divider.
        TaskCourseListSurface(
            first = index == 0,
            last = index == shownTasks.lastIndex,
        ) {
            TaskListRow(
                task = task,
                onDetails = { selectedTaskKey.value = task.key },
                onToggleImportant = onToggleTaskImportant,
                onToggleDone = onToggleTaskDone,
                showDivider = index != shownTasks.lastIndex,
            )
        }
    }
}
