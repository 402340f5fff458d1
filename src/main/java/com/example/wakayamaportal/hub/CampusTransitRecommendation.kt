/*
 * Immutable bundle describing one suggested train toward or from campus, with flags for return
 * trips and earlier options.
 */
package com.example.wakayamaportal.hub

internal data class CampusTransitRecommendation(
    val targetLabel: String,
    val train: TransitDeparture,
    val homeStation: String,
    val campusLegText: String,
    val note: String,
    val isReturn: Boolean = false,
    val earlierAvailable: Boolean = false
)
