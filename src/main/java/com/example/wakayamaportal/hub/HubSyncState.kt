/*
 * Hub sync status: nullable last-sync times, Moodle calendar settings, and a default list of four
 * pending source checks.
 */
package com.example.wakayamaportal.hub

data class HubSyncState(
    val lastTaskSyncAtMillis: Long? = null,
    val lastCourseSyncAtMillis: Long? = null,
    val moodleCalendarUrlConfigured: Boolean = false,
    val moodleCourseCalendarUrlCount: Int = 0,
    val pendingSources: List<String> = listOf(
        "mod/assign/view.php の確認",
        "別形式の course/view.php の確認",
        "dashboard 課題ブロックの取りこぼし確認",
        "forum / resource 系の解析",
    ),
)
