/*
 * Turns an index into a key by passing it along with the matching course string.
 */
package com.example.wakayamaportal.hub

private class CoursesTabCourseKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
