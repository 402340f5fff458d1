/*
 * A closed set of five schedule detail modes, including NONE.
 */
package com.example.wakayamaportal.hub

enum class ScheduleDetailMode {
    NONE,
    TO_CAMPUS,
    RETURN,
    RETURN_NOW,
    RETURN_AT,
}
