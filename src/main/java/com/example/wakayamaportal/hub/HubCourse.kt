/*
 * Course summary record that HubLocalStore saves and reloads as JSON; a null nearestDueAtMillis
 * means no due time.
 */
package com.example.wakayamaportal.hub

data class HubCourse(
    val key: String,
    val title: String,
    val url: String,
    val nearestDueAtMillis: Long? = null,
    val newTaskCount: Int = 0,
    val itemCount: Int = 0
)
