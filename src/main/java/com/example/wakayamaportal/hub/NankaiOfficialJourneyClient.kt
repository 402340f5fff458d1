package com.example.wakayamaportal.hub

import com.example.wakayamaportal.transit.OfficialJourneyQuery
import com.example.wakayamaportal.transit.OfficialJourneyRepository
import com.example.wakayamaportal.transit.OfficialJourneyResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Nankai official timetable lookup. transit/NankaiOfficialJourneySearch fetches and parses the
 * official search page; the repository filters the routes and keeps the result (or the error) in
 * its shared state, which OfficialJourneyLookup reads.
 */
internal object NankaiOfficialJourneyClient {
    suspend fun search(query: OfficialJourneyQuery): OfficialJourneyResult =
        withContext(Dispatchers.IO) { OfficialJourneyRepository().refresh(query) }
}
