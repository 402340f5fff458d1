package com.example.wakayamaportal.hub

enum class MoodleTaskFilter { ALL, IMPORTANT, WEEK, DONE }

/**
 * Tapping the selected filter again returns to ALL; any other filter is selected.
 */
internal fun MoodleTaskFilter.toggleFilter(target: MoodleTaskFilter): MoodleTaskFilter =
    if (this == target) MoodleTaskFilter.ALL else target
