/*
 * Turns an index-and-task key function into a per-index key lookup over the task list.
 */
package com.example.wakayamaportal.hub

class TasksTabItemKey(
    private val key: (Int, HubTask) -> Any,
    private val items: List<HubTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
