/*
 * Sorts values by a base comparator and breaks its ties by StudyNoteCourseGroup title.
 */
package com.example.wakayamaportal.hub

import kotlin.comparisons.compareValues

private class ThenByTitleComparator<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val primarySort = base.compare(left, right)
        if (primarySort != 0) return primarySort
        // Reached only on a tie. Both values must then be StudyNoteCourseGroup, or the cast
        // throws.
        return compareValues(
            (left as StudyNoteCourseGroup).title,
            (right as StudyNoteCourseGroup).title,
        )
    }
}
