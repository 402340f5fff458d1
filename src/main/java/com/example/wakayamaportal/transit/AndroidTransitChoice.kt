/*
 * Pairs a rail route preview with a display label and a note.
 */
package com.example.wakayamaportal.transit

data class AndroidTransitChoice(
    val label: String,
    val note: String,
    val route: TransitRoutePreview,
)
