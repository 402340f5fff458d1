/*
 * Sorts tasks that have a due time first, earliest first, and puts tasks without one last.
 */
package com.example.wakayamaportal.hub

val DueFirstSort = compareBy<HubTask> { it.dueAtMillis == null }
    .thenComparator { a, b -> compareValues(a.dueAtMillis, b.dueAtMillis) }
