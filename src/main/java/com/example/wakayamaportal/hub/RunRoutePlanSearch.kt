/*
 * Builds a route planner whose bus data comes from a feed cache tied to the given context, then
 * runs the search through the repository and turns any thrown error into a failure entry.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import com.example.wakayamaportal.transit.AndroidCampusRoutePlanner
import com.example.wakayamaportal.transit.AndroidRoutePlanQuery
import com.example.wakayamaportal.transit.AndroidRoutePlanRepository
import com.example.wakayamaportal.transit.BusFeedCache
import com.example.wakayamaportal.transit.WakayamaBusGtfsService

internal fun runRoutePlanSearch(
    context: Context,
    repository: AndroidRoutePlanRepository,
    query: AndroidRoutePlanQuery,
) {
    // A new planner and cache are created on every call, and no dispatcher is switched here, so
    // the search runs on the caller's thread.
    val planner = AndroidCampusRoutePlanner(
        busGtfs = WakayamaBusGtfsService(BusFeedCache(context)::load),
    )
    runCatching { repository.refresh(query, planner) }
        .onFailure { error -> repository.failure(query, error.message ?: "経路を検索できませんでした。") }
}
