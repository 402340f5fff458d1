/*
 * Holds one station entry: its name, a note and alternative names.
 */
package com.example.wakayamaportal.hub

data class TransitStationSuggestion(
    val name: String,
    val note: String,
    val aliases: List<String>,
)
