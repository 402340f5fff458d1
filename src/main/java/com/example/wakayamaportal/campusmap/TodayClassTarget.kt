/*
 * Bundles a schedule entry with its matched classroom, its status, and its start, end and
 * countdown times in minutes.
 */
package com.example.wakayamaportal.campusmap

import com.example.wakayamaportal.hub.HubScheduleEntry

data class TodayClassTarget(
    val entry: HubScheduleEntry,
    val match: CampusClassroomMatch,
    val status: TodayClassStatus,
    val startMinutes: Int,
    val endMinutes: Int,
    val minutesUntilStart: Int,
    val minutesUntilEnd: Int,
)
