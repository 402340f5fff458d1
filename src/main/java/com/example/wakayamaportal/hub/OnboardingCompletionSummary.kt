/*
 * Tallies how many of four onboarding setup flags are true; allCoreReady holds only when every
 * flag is set.
 */
package com.example.wakayamaportal.hub

data class OnboardingCompletionSummary(
    val accountReady: Boolean,
    val scheduleReady: Boolean,
    val timetableReady: Boolean,
    val moodleCalendarReady: Boolean
) {
    val completedCount: Int
        get() = listOf(
            accountReady,
            scheduleReady,
            timetableReady,
            moodleCalendarReady
        ).count { it }

    /**
     * Fixed at four, matching the flags listed in completedCount; adding a flag needs both
     * changed.
     */
    val totalCount: Int
        get() = 4

    val allCoreReady: Boolean
        get() = completedCount == totalCount
}
