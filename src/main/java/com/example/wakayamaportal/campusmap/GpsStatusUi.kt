/*
 * Holds parsed GPS status: on-campus flag, distance to campus, origin name.
 */
package com.example.wakayamaportal.campusmap

internal data class GpsStatusUi(
    val onCampus: Boolean,
    val distanceToCampusMeters: Int,
    val originName: String,
)
