/*
 * Bundles a list of station walk routes with the direction, anchor, station and selected building
 * label they relate to, plus a selectedIndex and an on-campus flag.
 */
package com.example.wakayamaportal.campusmap

internal data class StationWalkComparisonUi(
    val direction: String,
    val anchorKey: String,
    val anchorName: String,
    val selectedBuildingLabel: String,
    val isUserOnCampus: Boolean,
    val stationName: String,
    val selectedIndex: Int,
    val routes: List<StationWalkRouteUi>,
)
