/*
 * Describes a classroom search result: building identifiers and name, an optional floor, and the
 * query.
 */
package com.example.wakayamaportal.campusmap

data class CampusClassroomMatch(
    val buildingId: String,
    val buildingCode: String,
    val buildingName: String,
    val floor: Int?,
    val query: String,
)
