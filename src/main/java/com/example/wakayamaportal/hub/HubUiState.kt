/*
 * Holds, as one immutable value, the hub screen's selected tab, tasks, courses, week and day
 * schedules, timetable snapshot, Moodle notification count and sync state.
 */
package com.example.wakayamaportal.hub

/**
 * Every field has a default, so HubUiState() gives an empty HOME-tab state with a null
 * taskStorageError.
 */
data class HubUiState(
    val taskStorageError: String? = null,
    val selectedTab: HubTab = HubTab.HOME,
    val tasks: List<HubTask> = emptyList(),
    val courses: List<HubCourse> = emptyList(),
    val weekSchedule: List<HubScheduleDay> = emptyList(),
    val todaySchedule: List<HubScheduleEntry> = emptyList(),
    val tomorrowSchedule: List<HubScheduleEntry> = emptyList(),
    val timetableSnapshot: HubTimetableSnapshot = HubTimetableSnapshot(),
    val moodleNotificationCount: Int = 0,
    val syncState: HubSyncState = HubSyncState()
)
