/*
 * Marks whether one of today's classes is running now or still to come.
 */
package com.example.wakayamaportal.campusmap

enum class TodayClassStatus {
    IN_PROGRESS,
    UPCOMING,
}
