/*
 * Gives each course index a null content type after reading that entry.
 */
package com.example.wakayamaportal.hub

private class CoursesTabCourseContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
