/*
 * Holds one hub task: its key, course, optional due time, source link, and user-set status, flags
 * and attached image URIs.
 */
package com.example.wakayamaportal.hub

data class HubTask(
    val key: String,
    val title: String,
    val courseTitle: String,
    val dueAtMillis: Long?,
    val sourceType: String,
    val sourceUrl: String,
    val summary: String = "",
    val status: TaskStatus = TaskStatus.NEW,
    val statusUpdatedAt: Long = 0L,
    val isNew: Boolean = true,
    val isImportant: Boolean = false,
    val imageUris: List<String> = emptyList()
)
