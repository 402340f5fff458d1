/*
 * Screen state for a journey query: the result, a loading flag and error text.
 */
package com.example.wakayamaportal.transit

data class OfficialJourneyUiState(
    val result: OfficialJourneyResult? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
