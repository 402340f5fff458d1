/*
 * Stores one search's query, fetch timestamp, all found routes and their display choices.
 */
package com.example.wakayamaportal.transit

data class AndroidRoutePlanResult(
    val query: AndroidRoutePlanQuery,
    val fetchedAt: Long,
    val allRoutes: List<TransitRoutePreview>,
    val choices: List<AndroidTransitChoice>
)
