/*
 * Wraps the station suggestion lookup in runCatching, passing 8 as the second argument, so any
 * thrown exception becomes a failed Result.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.transit.AndroidTransitApiService
import com.example.wakayamaportal.transit.TransitStationOption

internal fun fetchStationSuggestions(
    api: AndroidTransitApiService,
    trimmed: String,
): Result<List<TransitStationOption>> =
    runCatching { api.searchStationSuggestions(trimmed, 8) }
