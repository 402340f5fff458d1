/*
 * Holds a selectable station: its name, detail text and endpoint.
 */
package com.example.wakayamaportal.transit

data class TransitStationOption(
    val name: String,
    val detail: String,
    val endpoint: String
)
