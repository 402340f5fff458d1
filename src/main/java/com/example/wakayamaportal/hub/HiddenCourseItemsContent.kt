/*
 * Fills a lazy list with hidden courses, one row each. Show goes through
 * courseVisibilityDialogUpdate, which receives errorMessageState for failures. Open closes the
 * dialog before navigating, and classify only writes the group and classify states.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One row per hidden course, ordered by title, with actions to show, open or reclassify it.
internal fun LazyListScope.hiddenCourseItemsContent(
	items: List<HiddenCourse>,
	onChange: Function1<Function1<CourseVisibility, CourseVisibility>, Unit>,
	onDismiss: Function0<Unit>,
	onOpenCourse: Function1<String, Unit>,
	errorMessageState: MutableState<String?>,
	groupState: MutableState<String?>,
	classifyState: MutableState<Set<String>>
) {
	// The list is sorted here, so rows follow title order whatever order the caller passes.
	items(items.sortedWith(HiddenCourseTitleComparator)) { item ->
		val title = item.title
		// Keying remember on onChange and item rebuilds the callback when either changes, so it
		// never captures a stale course or handler.
		val showCourse = remember(onChange, item) {
			val action: () -> Unit = {
				courseVisibilityDialogUpdate(
					onChange = onChange,
					errorMessageState = errorMessageState
				) { visibility -> visibility.show(item.title) }
			}
			action
		}
		val openCourse = remember(onDismiss, onOpenCourse, item) {
			val action: () -> Unit = {
				onDismiss()
				onOpenCourse(item.title)
			}
			action
		}
		// Preselects the course's current group and makes this title the only one chosen for
		// classification.
		val classifyCourse = remember(item) {
			val action: () -> Unit = {
				groupState.value = item.group
				classifyState.value = setOf(item.title)
			}
			action
		}
		VisibilityRow(
			title = title,
			visible = false,
			onToggle = showCourse,
			onOpen = openCourse,
			onClassify = classifyCourse
		)
	}
}
