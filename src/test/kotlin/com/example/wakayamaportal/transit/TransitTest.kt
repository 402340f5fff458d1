package com.example.wakayamaportal.transit

import android.content.Context
import com.example.wakayamaportal.hub.busNowMinute
import com.example.wakayamaportal.hub.busTodayKey
import com.example.wakayamaportal.hub.runRoutePlanSearch
import com.example.wakayamaportal.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The commute library against its stand-ins (stubs/transit.py): the transit API, Nankai's journey
 * search and Bus Vision's GTFS / GTFS-RT feeds.
 */
@RunWith(RobolectricTestRunner::class)
class TransitTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val today get() = busTodayKey()

    @Before
    fun standIns() {
        StandIns.start()
        AndroidRoutePlanRepository.clearCache()
    }

    @Test
    fun plansTheRouteToCampusAndLabelsTheChoices() {
        // 堺 is on the Nankai main line, so the official Nankai search gives the train to 和歌山大学前
        // arriving before 9:00 less the 20-minute walk.
        val query = AndroidRoutePlanQuery(dateKey = today, homeStation = "堺", targetMinute = 9 * 60, outbound = true)
        runRoutePlanSearch(context, AndroidRoutePlanRepository(), query)
        val state = AndroidRoutePlanRepository.states.value.getValue(query)
        assertNull(state.error)
        val result = state.result!!
        assertTrue(result.allRoutes.isNotEmpty())
        assertTrue(result.allRoutes.all { it.steps.first().from == "堺" && it.steps.first().arrivalMinutes!! <= 9 * 60 })
        // Routes ending at the station are also offered with a campus bus from there.
        assertTrue(result.allRoutes.any { it.steps.last().mode == "bus" && it.steps.last().to == "和歌山大学" })
        val best = result.choices.first()
        assertEquals("おすすめ", best.label)
        // The timeline ends with the walk (or bus) from the station to the university.
        val timeline = buildOutboundCampusTimelineSteps(best.route, emptyList(), false, 20)
        assertEquals("和歌山大学", timeline.last().to)
        // A second call is served from the 30-minute cache.
        assertEquals(result, AndroidRoutePlanRepository().cached(query))
    }

    @Test
    fun officialNankaiLookupKeepsOnlyTheTrainsAsked() {
        val repository = OfficialJourneyRepository()
        val local = repository.refresh(OfficialJourneyQuery(today, "堺", "和歌山大学前", 8 * 60, arrival = false, preference = "普通のみ"))
        assertEquals(3, local.routes.size)
        assertTrue(local.routes.all { it.departureMinutes >= 8 * 60 && it.steps.single().trainType == "普通" })
        assertTrue(local.sourceUrl.startsWith("https://kensaku.nankai.co.jp/sp/N2?"))
        // The stand-in runs no サザン, so asking for it finds nothing and says so.
        val southern = OfficialJourneyQuery(today, "堺", "和歌山大学前", 8 * 60, arrival = false, preference = "サザン のみ")
        val error = assertThrows(IllegalStateException::class.java) { repository.refresh(southern) }
        assertTrue(error.message!!, "条件に合う経路" in error.message!!)
        assertEquals(error.message, OfficialJourneyRepository.states.value.getValue(southern).error)
    }

    @Test
    fun stationSuggestionsMergeTheApiWithTheNankaiMaster() {
        val suggestions = AndroidTransitApiService().searchStationSuggestions("和歌山")
        val names = suggestions.map { it.name }
        assertTrue(names.toString(), names.any { it.startsWith("JR和歌山") })
        assertTrue(names.toString(), names.any { it.startsWith("和歌山大学前") })
        assertEquals(names.size, names.distinct().size)
        assertTrue(AndroidTransitApiService().searchStationSuggestions("  ").isEmpty())
    }

    @Test
    fun universityBusDeparturesComeFromTheTimetableAndTheLiveFeed() {
        val now = busNowMinute()
        val snapshot = UniversityBusLiveRepository.load(context, today, now)
        assertNull(snapshot.liveError)
        assertTrue(snapshot.feedTimestampSeconds != null)
        if (now < 23 * 60 + 20) {
            assertTrue(snapshot.departures.isNotEmpty())
        }
        // Departures run in expected order, none has left, and the delay never moves a bus earlier.
        assertEquals(snapshot.departures.sortedBy { it.expectedDeparture }, snapshot.departures)
        assertTrue(snapshot.departures.none { it.phase == UniversityBusPhase.DEPARTED })
        assertTrue(snapshot.departures.all { it.expectedDeparture >= it.scheduledDeparture && it.expectedArrival > it.expectedDeparture })
    }
}
