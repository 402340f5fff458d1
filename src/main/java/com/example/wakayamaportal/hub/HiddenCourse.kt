/*
 * Data holder pairing a course title with its group name.
 */
package com.example.wakayamaportal.hub

data class HiddenCourse(val title: String, val group: String)
