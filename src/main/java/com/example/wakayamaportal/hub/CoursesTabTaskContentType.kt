/*
 * Gives each task index a null content type after reading that entry.
 */
package com.example.wakayamaportal.hub

private class CoursesTabTaskContentType(private val items: List<HubTask>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
