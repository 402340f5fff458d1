/*
 * Runs an official journey refresh on the IO dispatcher and reports any thrown error back to the
 * same repository, using a fallback message when the error has none.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.transit.OfficialJourneyQuery
import com.example.wakayamaportal.transit.OfficialJourneyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lookupOfficialJourney(
    repository: OfficialJourneyRepository,
    query: OfficialJourneyQuery,
) {
    withContext(Dispatchers.IO) { runCatching { repository.refresh(query) } }
        .onFailure { repository.failure(query, it.message ?: "公式検索に接続できませんでした。") }
}
