package com.example.wakayamaportal.transit

/** The routes found for an official journey query. */
data class OfficialJourneyResult(
    val query: OfficialJourneyQuery,
    val fetchedAt: Long,
    val routes: List<TransitRoutePreview>,
    val sourceUrl: String,
)
