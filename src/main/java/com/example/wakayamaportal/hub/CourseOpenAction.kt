/*
 * Wraps one course group as a no-argument callback that passes the group's title to onOpenCourse.
 */
package com.example.wakayamaportal.hub

private class CourseOpenAction(
    private val onOpenCourse: (String) -> Unit,
    private val group: StudyNoteCourseGroup,
) : () -> Unit {
    override fun invoke(): Unit = onOpenCourse(group.title)
}
