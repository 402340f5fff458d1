/*
 * Fills a lazy list with visible course titles in the order given. Each row's toggle hides its
 * course through courseVisibilityDialogUpdate, which receives errorMessageState for failures.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One row per visible course; the row's action moves the course into the last default group.
internal fun LazyListScope.shownCourseItemsContent(
	items: List<String>,
	onChange: Function1<Function1<CourseVisibility, CourseVisibility>, Unit>,
	errorMessageState: MutableState<String?>
) {
	items(items) { title ->
		val hideCourse = remember(onChange, title) {
			// hide takes a list, so the single title is wrapped. The course always goes to the
			// last entry of defaultGroups rather than to a group the user chooses.
			val action: () -> Unit = {
				courseVisibilityDialogUpdate(
					onChange = onChange,
					errorMessageState = errorMessageState
				) { visibility ->
					visibility.hide(
						listOf(title),
						CourseVisibility.defaultGroups.last()
					)
				}
			}
			action
		}
		VisibilityRow(
			title = title,
			visible = true,
			onToggle = hideCourse
		)
	}
}
