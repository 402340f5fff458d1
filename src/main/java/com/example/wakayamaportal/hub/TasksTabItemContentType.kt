/*
 * Gives the task list a content type of null for every index.
 */
package com.example.wakayamaportal.hub

class TasksTabItemContentType(
    private val items: List<HubTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
