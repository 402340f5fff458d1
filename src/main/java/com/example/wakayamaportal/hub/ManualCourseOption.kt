/*
 * Holds a course title and its URL, plus a hidden flag that defaults to false.
 */
package com.example.wakayamaportal.hub

data class ManualCourseOption(
    val title: String,
    val url: String,
    val hidden: Boolean = false
)
