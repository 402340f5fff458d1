/*
 * Holds timetable totals for the hub, each zero by default.
 */
package com.example.wakayamaportal.hub

data class HubTimetableSnapshot(
    val subjectCount: Int = 0,
    val totalCredits: Int = 0,
    val remoteCredits: Int = 0,
)
