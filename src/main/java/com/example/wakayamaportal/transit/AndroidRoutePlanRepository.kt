/*
 * Holds a map from route query to UI state in the companion object, so all instances share it and
 * screens observe it through states. A caller claims a query with begin, refresh runs the planner
 * and stores either the result or the error, and cached serves recent results. Each instance
 * supplies its own clock.
 */
package com.example.wakayamaportal.transit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidRoutePlanRepository(
    private val now: () -> Long = System::currentTimeMillis
) {
    // Cached results stay valid for 30 minutes.
    fun cached(query: AndroidRoutePlanQuery): AndroidRoutePlanResult? =
        states.value[query]?.result?.takeIf { now() - it.fetchedAt in 0..1_800_000L }

    /**
     * Returns false when the query is already loading, so a second caller does not start a
     * duplicate search; otherwise it keeps any earlier result and clears the old error.
     */
    fun begin(query: AndroidRoutePlanQuery): Boolean = synchronized(mutable) {
        val current = mutable.value[query] ?: AndroidRoutePlanUiState()
        if (current.loading) return@synchronized false
        change(query, current.copy(loading = true, error = null))
        true
    }

    fun failure(query: AndroidRoutePlanQuery, message: String) {
        val current = mutable.value[query] ?: AndroidRoutePlanUiState()
        change(query, current.copy(loading = false, error = message))
    }

    fun refresh(query: AndroidRoutePlanQuery, planner: AndroidCampusRoutePlanner): AndroidRoutePlanResult = try {
        val routes = if (query.outbound) planner.findOutboundRoutes(query) else planner.findReturnRoutes(query)
        val choices = if (query.outbound) {
            androidTransitDisplayChoices(
                routes,
                query.targetMinute,
                query.campusWalkMinutes,
                query.searchDeadlineMinute,
                query.latestDepartureMinute,
                query.earlierStepCount
            )
        } else {
            routes.map { route ->
                val first = route.steps.firstOrNull()
                // A route whose first step is a bus gets the bus label; any other mode, or no
                // steps at all, counts as walking.
                val label = if (first?.mode == "bus") "バスで帰る" else "徒歩で帰る"
                AndroidTransitChoice(
                    label,
                    "所要${route.durationMinutes}分 / 乗換${route.transferCount}回",
                    route
                )
            }
        }
        val result = AndroidRoutePlanResult(query, now(), routes, choices)
        change(query, AndroidRoutePlanUiState(result))
        result
    } catch (error: Exception) {
        failure(query, error.message ?: "経路を検索できませんでした。")
        throw error
    }

    // The whole cache is dropped once it grows past 48 entries.
    private fun change(query: AndroidRoutePlanQuery, value: AndroidRoutePlanUiState) = synchronized(mutable) {
        // Size is checked before adding: with 49 entries, any further change, even to an existing
        // query, leaves only that one entry.
        mutable.value = (if (mutable.value.size > 48) emptyMap() else mutable.value) + (query to value)
    }

    companion object {
        private val mutable = MutableStateFlow<Map<AndroidRoutePlanQuery, AndroidRoutePlanUiState>>(emptyMap())
        val states: StateFlow<Map<AndroidRoutePlanQuery, AndroidRoutePlanUiState>> = mutable.asStateFlow()

        fun clearCache() = synchronized(mutable) { mutable.value = emptyMap() }
    }
}
