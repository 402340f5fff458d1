/*
 * Holds one selected campus building for display: its identity, floor guide, an optional search
 * match, and walk and effort figures measured from a named origin.
 */
package com.example.wakayamaportal.campusmap

/**
 * Distance and walk minutes are nullable, so either can be absent, while the stair, climb, grade,
 * effort and kcal figures are plain Ints that are always set.
 */
internal data class SelectedCampusBuildingUi(
    val id: String,
    val code: String,
    val name: String,
    val altName: String,
    val areaLabel: String,
    val floors: Int,
    val height: Int,
    val desc: String,
    val floorGuide: List<String>,
    val matchedQuery: String?,
    val matchedFloor: Int?,
    val originName: String,
    val distanceMeters: Int?,
    val walkMinutes: Int?,
    val stairSegments: Int,
    val climbMeters: Int,
    val descentMeters: Int,
    val maxGradePct: Int,
    val effortScore: Int,
    val effortStars: Int,
    val effortLabel: String,
    val kcal: Int,
    val isUserOnCampus: Boolean,
)
