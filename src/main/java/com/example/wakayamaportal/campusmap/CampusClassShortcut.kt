/*
 * Pairs a search query and display label with a resolved classroom match.
 */
package com.example.wakayamaportal.campusmap

data class CampusClassShortcut(
    val query: String,
    val label: String,
    val match: CampusClassroomMatch,
)
