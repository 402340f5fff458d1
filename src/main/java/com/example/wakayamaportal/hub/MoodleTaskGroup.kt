/*
 * Holds a titled, subtitled list of hub tasks shown together.
 */
package com.example.wakayamaportal.hub

data class MoodleTaskGroup(
    val title: String,
    val subtitle: String,
    val tasks: List<HubTask>
)
