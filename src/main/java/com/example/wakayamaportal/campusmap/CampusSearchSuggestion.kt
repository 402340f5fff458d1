/*
 * Holds the display text for one campus search suggestion plus its query.
 */
package com.example.wakayamaportal.campusmap

data class CampusSearchSuggestion(
    val query: String,
    val title: String,
    val subtitle: String,
    val badge: String,
)
