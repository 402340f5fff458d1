/*
 * Adapts a String comparator to any element type by casting both arguments to String, so elements
 * must be Strings at runtime.
 */
package com.example.wakayamaportal.study

import java.util.Comparator

internal class CoursePickerComparator<T>(private val comparator: Comparator<in String>) : Comparator<T> {
    @Suppress("UNCHECKED_CAST") override fun compare(a: T, b: T): Int = comparator.compare(a as String, b as String)
}
