/*
 * Pairs a home departure time with a boardable time, both kept as unparsed strings.
 */
package com.example.wakayamaportal.hub

data class ManualAccessTime(
    val homeDepartureTime: String,
    val nankaiBoardableTime: String
)
