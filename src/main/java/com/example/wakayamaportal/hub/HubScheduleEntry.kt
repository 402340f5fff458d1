/*
 * One schedule row, with a nullable period and optional location and time texts.
 */
package com.example.wakayamaportal.hub

data class HubScheduleEntry(
    val period: Int?,
    val title: String,
    val location: String = "",
    val startTimeText: String = "",
    val endTimeText: String = "",
)
