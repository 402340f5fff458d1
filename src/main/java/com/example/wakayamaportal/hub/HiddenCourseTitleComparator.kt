/*
 * Orders hidden courses by plain String comparison of their titles.
 */
package com.example.wakayamaportal.hub

internal object HiddenCourseTitleComparator : Comparator<HiddenCourse> {
	override fun compare(first: HiddenCourse, second: HiddenCourse): Int =
		compareValues(first.title, second.title)
}
