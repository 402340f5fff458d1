package com.example.wakayamaportal.campusmap

/**
 * Internal, like StationWalkComparisonUi, which holds a list of these.
 */
internal data class StationWalkRouteUi(
    val id: String,
    val title: String,
    val shortTitle: String,
    val subtitle: String,
    val distanceMeters: Int,
    val minutes: Int,
    val climbMeters: Int,
    val descentMeters: Int,
    val stairSegments: Int,
    val maxGradePct: Int,
    val effortScore: Int,
    val effortStars: Int,
    val effortLabel: String,
    val kcal: Int,
)
