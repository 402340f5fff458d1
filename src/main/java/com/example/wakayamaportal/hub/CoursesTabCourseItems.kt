/*
 * Draws one course row of a lazy list: the row shows the course's task count and earliest due
 * time, and tapping it writes the name into selectedCourse.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CoursesTabCourseItems(
    private val items: List<String>,
    private val names: List<String>,
    private val courseTasks: Map<String, List<HubTask>>,
    private val selectedCourse: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        // Position is judged against names, not items; with three names, index 2 is last and gets
        // no divider.
        TaskCourseListSurface(first = false, last = index == names.lastIndex) {
            CourseListRow(
                title = name,
                count = courseTasks[name].orEmpty().size,
                nextDueAtMillis = courseTasks[name].orEmpty().mapNotNull { it.dueAtMillis }.minOrNull(),
                onClick = { selectedCourse.value = name },
                showDivider = index != names.lastIndex,
            )
        }
    }
}
