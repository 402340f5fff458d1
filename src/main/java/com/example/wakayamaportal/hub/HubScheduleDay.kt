/*
 * One day of class entries, with its Tokyo yyyyMMdd key and display label.
 */
package com.example.wakayamaportal.hub

data class HubScheduleDay(
    val dateKey: String,
    val label: String,
    val isToday: Boolean = false,
    val entries: List<HubScheduleEntry> = emptyList()
)
