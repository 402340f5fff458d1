/*
 * Keeps per-query search state in one map held in the companion object, so every repository
 * instance reads and writes the same entries and observers watch them through states. A caller can
 * use begin to mark a query as loading and skip it if a load is already running. refresh validates
 * the query, runs the search, filters the routes and stores either a result or an error message.
 * cached returns a stored result only while it is under 30 minutes old.
 */
package com.example.wakayamaportal.transit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OfficialJourneyRepository(
    private val search: NankaiOfficialJourneySearch = NankaiOfficialJourneySearch(),
    private val now: () -> Long = System::currentTimeMillis
) {
    // Cached results stay valid for 30 minutes.
    fun cached(query: OfficialJourneyQuery): OfficialJourneyResult? = mutable.value[query]?.result
        ?.takeIf {
            // If the clock has moved back, age is negative and falls outside the range, so the
            // result counts as stale.
            val age = now() - it.fetchedAt
            age in 0L..30 * 60 * 1000L
        }

    /**
     * Check and update happen under the same lock that change takes, so two callers cannot both
     * see loading as false.
     */
    fun begin(query: OfficialJourneyQuery): Boolean = synchronized(mutable) {
        val current = mutable.value[query] ?: OfficialJourneyUiState()
        if (current.loading) false else {
            change(query, current.copy(loading = true, error = null))
            true
        }
    }

    fun failure(query: OfficialJourneyQuery, message: String) {
        val current = mutable.value[query] ?: OfficialJourneyUiState()
        change(query, current.copy(loading = false, error = message))
    }

    private fun change(query: OfficialJourneyQuery, value: OfficialJourneyUiState) {
        synchronized(mutable) {
            // The whole map is dropped once it holds more than 64 queries.
            val next = if (mutable.value.size > 64) emptyMap() else mutable.value
            mutable.value = next + (query to value)
        }
    }

    fun refresh(query: OfficialJourneyQuery): OfficialJourneyResult {
        return try {
            query.validate()
            val type = if (query.arrival) {
                NankaiOfficialJourneySearchType.ARRIVAL
            } else {
                NankaiOfficialJourneySearchType.DEPARTURE
            }
            // Departure and arrival may run to 1799 (29:59), so times past midnight stay within
            // the same service day.
            val routes = search.search(
                query.dateKey,
                query.from,
                query.to,
                query.minute,
                type
            ).filter { route ->
                matchesOfficialPreference(route, query.preference) &&
                    (query.latestDepartureMinute == null || route.departureMinutes <= query.latestDepartureMinute) &&
                    (query.earliestDepartureMinute == null || route.departureMinutes >= query.earliestDepartureMinute) &&
                    route.steps.isNotEmpty() &&
                    route.departureMinutes in 0..1799 &&
                    route.arrivalMinutes >= route.departureMinutes &&
                    route.arrivalMinutes <= 1799 &&
                    if (query.arrival) {
                        // An arrival search keeps routes that arrive by the requested minute; a
                        // departure search keeps those leaving at or after it.
                        route.arrivalMinutes <= query.minute
                    } else {
                        route.departureMinutes >= query.minute
                    }
            }.also {
                // An empty list throws here and is handled by the catch below like any other
                // failure.
                check(it.isNotEmpty()) { "公式検索で条件に合う経路を確認できませんでした。駅名・日付・時刻を確認してください。" }
            }
            val result = OfficialJourneyResult(
                query,
                now(),
                routes,
                search.buildUri(
                    query.dateKey,
                    query.from,
                    query.to,
                    query.minute,
                    type
                ).toString()
            )
            change(query, OfficialJourneyUiState(result))
            result
        } catch (exception: Exception) {
            failure(query, exception.message ?: "公式検索に接続できませんでした。")
            // The error is stored before rethrowing, so observers see it and the caller still gets
            // the exception.
            throw exception
        }
    }

    companion object {
        /**
         * Companion scope makes this map shared by every repository instance.
         */
        private val mutable =
            MutableStateFlow<Map<OfficialJourneyQuery, OfficialJourneyUiState>>(emptyMap())
        val states: StateFlow<Map<OfficialJourneyQuery, OfficialJourneyUiState>> =
            mutable.asStateFlow()
    }
}
